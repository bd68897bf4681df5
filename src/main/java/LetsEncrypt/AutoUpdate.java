/*
 * Decides on a timer whether to check the expiry of the Let's Encrypt certificate and renew it.
 * do_update compares the time since the last-check timestamp in server_info with an interval from
 * plugin_pref. When a check is due, it stores a new timestamp, reads the expiry through
 * getExpireDateofCert and renews when expiry is close. Status text goes to both Start.data and
 * plugin_pref, and to Start.msg. Server classes are reached by reflection through
 * Common.common_classLoader.
 */
package LetsEncrypt;

import com.crushftp.client.Common;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

public class AutoUpdate {
	public static void do_update(Properties info, Properties server_info, Properties plugin_pref, Start start) {
		// Interval in days. If parsing fails, the default of 5 stays. Values above 24 are reset to
		// 5 and saved back.
		long check_days = 5;
		try{
			check_days = Long.parseLong(plugin_pref.getProperty("auto_update_run_check_days", "5"));
			if(check_days>24) {
				check_days = 5;
				plugin_pref.put("auto_update_run_check_days", "5");
			}
		}catch (Exception e) {
			Start.msg("AUTO-UPDATE: "+e);
		}
		
		if (!server_info.containsKey("last_letsencrypt_check"))
				server_info.put("last_letsencrypt_check", (System.currentTimeMillis() - check_days * 24L * 3600L * 1000L)+"");
		
		long last_letsencrypt_check = Long.parseLong(server_info.getProperty("last_letsencrypt_check", System.currentTimeMillis()+""));
		
		// Due once the elapsed milliseconds reach check_days times 86,400,000.
		if (System.currentTimeMillis() - last_letsencrypt_check >= check_days * 24L * 3600L * 1000L) {
			try{
				// The timestamp is stored before any work, so a slow or failing check is not
				// repeated on the next call. Re-reading it gives every message below the same
				// value.
				server_info.put("last_letsencrypt_check", System.currentTimeMillis()+"");
				last_letsencrypt_check = Long.parseLong(server_info.getProperty("last_letsencrypt_check", System.currentTimeMillis()+""));

				Start.data.put("auto_update_info", "Last check: " + new Date(last_letsencrypt_check));
				plugin_pref.put("auto_update_info", "Last check: " + new Date(last_letsencrypt_check));
				Start.msg("AUTO-UPDATE: Last check: " + new Date(last_letsencrypt_check));
				
				Date expires = getExpireDateofCert(plugin_pref, last_letsencrypt_check);
				if(expires == null) {
					// Without an expiry date, the timestamp is set check_days-1 days back, so the
					// next check comes one day later. Renewal is skipped because expires is null.
					server_info.put("last_letsencrypt_check", (System.currentTimeMillis() - (check_days-1) * 24L * 3600L * 1000L)+"");
					Start.msg("AUTO-UPDATE: Error. Could not retrieve expire date of the certificate from jks.");
				} else {
					Start.data.put("auto_update_info", "Last check: " + new Date(last_letsencrypt_check)+
							" The cert will expire: "+ expires );
					plugin_pref.put("auto_update_info", "Last check: " + new Date(last_letsencrypt_check)+
							" The cert will expire: "+ expires );
					Start.msg("AUTO-UPDATE: Last check: " + new Date(last_letsencrypt_check)+
							" The cert will expire: "+ expires);
				}
				// Renews only when the cert expires within auto_update_run_before_days days, for
				// example within 14 days by default; check_days only sets how often this runs.
				if( expires != null && 
					expires.getTime() - System.currentTimeMillis() < Long.parseLong(plugin_pref.getProperty("auto_update_run_before_days", "14")) * 24L * 3600L * 1000L ) {
					
					// The staging flag in Start.data is cleared before fetching.
					start.setSettings(plugin_pref);
					if (Start.data.getProperty("staging", "false").equals("true")) {
						Start.data.put("staging", "false");
					}
					// If "domains" is absent, getProperty returns null and trim throws; the outer
					// catch handles it.
					String[] domains = plugin_pref.getProperty("domains").trim().split(",");
					Arrays.sort(domains);
					boolean require_restart = false;
					try {
						// request_version picks the fetcher, and each gets a clone of Start.data.
						// Only the V01 path sets require_restart.
						if(Start.data.getProperty("request_version", "V01").equals("V01")) {

							FetchCertV01 fetch_cert01V = new FetchCertV01((Properties)Start.data.clone(), start);
							fetch_cert01V.fetchCertificate(domains);
							require_restart = true;
						
						} else if(Start.data.getProperty("request_version", "V01").equals("V02")) {
							
							FetchCertV02 fetch_cert02V = new FetchCertV02((Properties)Start.data.clone(), start);
							fetch_cert02V.fetchCertificate_V02(domains);

						}
					} catch(Exception e) {
						Start.msg("AUTO-UPDATE: "+e);
						// After logging, the exception is rethrown so the outer catch records it
						// and schedules the retry.
						throw e;
					}
					
					if(require_restart) {
						Properties p = new Properties();
						p.put("instance", Start.data.getProperty("plugin_instance","").trim());
						p.put("command", "restartAllHttpsPorts");
						// Calls the static restartAllHttpsPorts by reflection, passing the plugin
						// instance and command, and logs the string it returns.
						Class c = Common.common_classLoader.loadClass("crushftp.server.AdminControls");
						Method method = c.getMethod("restartAllHttpsPorts", new Class<?>[] {Properties.class});
						String update_all_http_port_result = (String) method.invoke(null, new Object[] { p });
						
						String instance_log = "";
						if(!Start.data.getProperty("plugin_instance","").trim().equals(""))
							instance_log = "of "+Start.data.getProperty("plugin_instance","").trim();
						
						Start.msg("AUTO-UPDATE: Restart all https ports "+instance_log+": "+update_all_http_port_result);
					}
					
					// The expiry is read again so the status shows the date after renewal.
					Start.data.put("auto_update_info", "Last check : " +  new Date(last_letsencrypt_check) +
										" Cert update: SUCCESS | New expire date: "  +  
										getExpireDateofCert(plugin_pref, last_letsencrypt_check));
					plugin_pref.put("auto_update_info", "Last check : " +  new Date(last_letsencrypt_check) +
										" Cert update: SUCCESS  | New expire date: "  +  
										getExpireDateofCert(plugin_pref, last_letsencrypt_check));
					Start.msg("AUTO-UPDATE: Cert update: SUCCESS");
				}

			}catch (Exception e) {
				Start.msg("AUTO-UPDATE: "+e);
				// Exposes the exception to the caller through info under "ERROR".
				info.put("ERROR", e);
				Start.data.put("auto_update_info", "Last check : " +  new Date(last_letsencrypt_check) +
						" Cert update: " + e);
				plugin_pref.put("auto_update_info", "Last check : " +  new Date(last_letsencrypt_check) +
						" Cert update: " + e);
				try{
					// Sends an alert through TaskBridge by reflection. If that fails, it is only
					// logged, so the retry below still gets set.
					Class c = Common.common_classLoader.loadClass("crushftp.handlers.TaskBridge");
					Constructor cons = c.getConstructor(null);
					Object task_bridge = cons.newInstance(null);
					Method declaredMethod = c.getDeclaredMethod("runPluginMessageAlert", String.class, Properties.class);
					declaredMethod.invoke(task_bridge, new Object[] { "pluginMessage_Let's Encrypt Plugin : Error on update : " + e, null });
				}catch (Exception e1) {
					Start.msg("AUTO-UPDATE: PluginMessageAlert Error:" + e1);
				}
				server_info.put("last_letsencrypt_check",  (System.currentTimeMillis() - (check_days-1) * 24L * 3600L * 1000L)+"");
			}
		}
	}

	/**
	 * Looks up the certificate expiry by calling SSLKeyManager.getExpireDateOfCert by reflection,
	 * with the domains, keystore path, password and keystore_path_config from plugin_pref. Any
	 * exception is logged and the result is null.
	 */
	private static Date getExpireDateofCert(Properties plugin_pref, long last_letsencrypt_check) {
		Date expires = null;
		try{
			Class c = Common.common_classLoader.loadClass("crushftp.handlers.SSLKeyManager");
			Constructor cons = c.getConstructor(null);
			Object key_manager = cons.newInstance(null);
			expires = (Date)c.getDeclaredMethod("getExpireDateOfCert", 
					String.class, String.class, String.class, Properties.class)
					.invoke( key_manager, 
							plugin_pref.getProperty("domains", ""), 
							plugin_pref.getProperty("keystore_path", ""), 
							plugin_pref.getProperty("keystore_pass", ""), 
							(Properties)plugin_pref.get("keystore_path_config") );
		}catch (Exception e) {
			Start.msg("AUTO-UPDATE: "+e);
		}
		return expires;
	}
}
