/*
 * Obtains a TLS certificate for a list of domains from an ACME v2 server and installs it in a Java
 * keystore on the hosting server. fetchCertificate_V02 runs the steps in order: it registers an
 * account (newAccount), creates an order (newOrder), proves control of each authorization
 * (challenge), then finalizes with a CSR, polls the order, downloads the certificate and builds
 * the keystore. Account, order, challenge, finalize and certificate requests are POSTs whose body
 * is a JWS signed with the account RSA key. The shared data Properties holds both the settings and
 * the URLs each step passes to the next (new_account_location, authorizations, finalize,
 * new_order_location). Publishing challenge tokens and activating the keystore go through static
 * methods of crushftp.server.AdminControls, found by reflection.
 */
package LetsEncrypt;

import com.crushftp.client.Common;
import com.crushftp.client.File_S;
import com.crushftp.client.URLConnection;
import com.crushftp.client.VRL;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.X509CertParser;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.jose4j.base64url.Base64Url;
import org.jose4j.json.JsonUtil;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jws.JsonWebSignature;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class FetchCertV02 {

    /**
     * Shared state for one run. It holds the caller's settings (challenge_path, staging,
     * keystore_path, key_pass and others) and also receives the ACME URLs, nonce and authorization
     * list that later steps read back, so the order of calls matters.
     */
    private Properties data;
	private Start parent;
	/**
	 * Which ACME challenge to answer. fetchCertificate_V02 resets it from data at the start of
	 * each run; fillChallengeInfo uses it to pick the matching challenge, and challenge uses it to
	 * choose between the http-01 and tls-alpn-01 branches.
	 */
	private String challenge_type = "http-01";

	
	/**
	 * Keeps references rather than copies, so every step changes data in place and the caller sees
	 * the URLs and nonce written during a run.
	 */
	public FetchCertV02(Properties data,Start parent) {
        this.data = data;
        this.parent = parent;

    }
	
    /**
     * Runs one full issuance for the given domains. In staging mode the keystore is built in
     * memory but never saved or passed to updateJKS. Any exception is logged together with its
     * cause and then rethrown.
     */
    public void fetchCertificate_V02(String[] domains) throws Exception {

    	try {

    		// The array is lowercased in place, so the caller's array changes too. This happens
    		// before the host check and the order, so both the identifiers sent to the server and
    		// the keystore aliases are lowercase.
    		for (int x = 0; x < domains.length; x++) {
    			if (domains[x] != null)
    				domains[x] = domains[x].toLowerCase();
    		}

        	
        	
            // Read before check_host_and_ports because that method sends challenge_type along with
            // the domains.
            challenge_type = data.getProperty("challenge_type", "http-01");
        	
            
            
            // A text result containing "ERROR:" aborts the run before any key is generated or the
            // ACME server is contacted.
            check_host_and_ports(domains);
            
            
            Properties config = new Properties();
            
            // When present, keystore_path_config must be a Properties object; a value of any other
            // type makes the cast throw ClassCastException.
            if (data.containsKey("keystore_path_config") && data.get("keystore_path_config") != null)
            {
            	config = (Properties) data.get("keystore_path_config");
            }
            
            
            Start.checkKeyStoreLocation(data.getProperty("keystore_path", ""),config);

                
            // Security.addProvider does nothing when a provider with the same name is already
            // installed, so repeated runs don't stack providers.
            Security.addProvider(new BouncyCastleProvider());

            // With false, loadAccountKeyPair always returns a newly generated account key pair.
            // Outside staging it first deletes any stored account files and meta info.
            KeyPair accountKeyPair = loadAccountKeyPair(false);

            // The nonce returned for the directory is discarded. Each later signed request asks
            // new-nonce for its own nonce.
            Start.getNonce(getBaseUrl() + "directory");
            
            try{
            	// A new account is registered only when no account URL is known or staging is on.
            	// A failure here is only logged, and newOrder then runs with whatever
            	// new_account_location data holds.
            	if(data.getProperty("new_account_location", "").equals("") || data.getProperty("staging", "false").equals("true"))
            		newAccount(accountKeyPair);
            }catch(Exception e){Start.msg(e);}
            // newOrder replaces the authorizations and finalize values in data with those of a
            // fresh order, and challenge reads them next.
            newOrder(domains, accountKeyPair);

            // In staging this starts as true, but loadDomainKeyPair never reuses files in staging,
            // so the flag only has an effect outside staging after a retry.
            boolean delete_domain_keys = data.getProperty("staging", "false").equals("true");
            try {
                challenge(domains, accountKeyPair);
            } catch (Exception e) {
                // Failures in staging, and failures raised by challenge itself (message containing
                // "Challenge result Error :"), are rethrown unchanged. Any other failure, such as
                // an HTTP error on the authorization request, triggers one more full attempt.
                if (data.getProperty("staging", "false").equals("true") || (e + "").contains("Challenge result Error :")) {
                    throw e;
                } else {
                    // With true, when account_V02.key and account_V02.pub exist outside staging,
                    // the pair written earlier in this run is loaded back and
                    // account_mata_info_V02.XML is merged into data. The domain key files are then
                    // reused as well.
                    accountKeyPair = loadAccountKeyPair(true);
                    delete_domain_keys = true;
                    // On the retry, newAccount is called unconditionally and outside the catch
                    // used above, so a registration failure now ends the run.
                    newAccount(accountKeyPair);
                    newOrder(domains, accountKeyPair);
                    challenge(domains, accountKeyPair);

                }
            }
            // With false, the normal path outside staging, a new domain key pair replaces
            // domain_V02.key and domain_V02.pub. With true, the stored files are loaded when both
            // exist. One key pair serves every domain.
            KeyPair domainKeyPair = loadDomainKeyPair(delete_domain_keys);

            X509Certificate cert = null;
            // Builds two arrays indexed like domains: a dNSName entry per domain for the CSR's
            // subjectAltName, and a self-signed certificate per domain that becomes the initial
            // chain of its keystore entry. Integer.parseInt throws NumberFormatException when
            // validity is missing or empty.
            GeneralName[] gns = new GeneralName[domains.length];
            Certificate[] certChain = new Certificate[domains.length];
            for (int x = 0; x < domains.length; x++) {
                gns[x] = new GeneralName(GeneralName.dNSName, domains[x].trim());
                certChain[x] = Start.generateCert(
                        domains[x].trim()
                        , data.getProperty("commonName", "")
                        , data.getProperty("organisationUnit", "")
                        , data.getProperty("locality", "")
                        , data.getProperty("state", "")
                        , data.getProperty("countryCode", "")
                        , data.getProperty("email", "")
                        , Integer.parseInt(data.getProperty("validity", ""))
                        , domainKeyPair.getPublic()
                        , domainKeyPair.getPrivate()
                        , "SHA1WITHRSA");
            }


            GeneralNames subjectAltName = new GeneralNames(gns);

            // The CSR subject is an empty X500 name. The domains appear only in the subjectAltName
            // extension, which travels in a PKCS#9 extensionRequest attribute. The CSR is signed
            // with the domain private key using SHA256withRSA.
            JcaPKCS10CertificationRequestBuilder p10Builder

                    = new JcaPKCS10CertificationRequestBuilder(new X500NameBuilder(X500Name.getDefaultStyle())
                    .build(), domainKeyPair.getPublic());

            ExtensionsGenerator extensionsGenerator = new ExtensionsGenerator();

            extensionsGenerator.addExtension(Extension.subjectAlternativeName

                    , false, subjectAltName);

            p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest

                    , extensionsGenerator.generate());

            JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder("SHA256withRSA");

            ContentSigner signer = csBuilder.build(domainKeyPair.getPrivate());

            PKCS10CertificationRequest csr = p10Builder.build(signer);

            JSONObject claim = new JSONObject();

            // The finalize body is {"csr": base64url of the DER-encoded CSR}. It goes to the
            // finalize URL that newOrder stored in data.
            claim.put("csr", Base64Url.encode(csr.getEncoded()));

            String result = requestPostGETLocation(accountKeyPair, data.getProperty("finalize", ""), claim.toJSONString(), false);


            // When the finalize reply has no certificate URL yet, the order URL is polled with
            // retry on. That waits while the status is processing or pending and returns the last
            // reply.
            if (((JSONObject) JSONValue.parse(result)).get("certificate") == null) {

                result = requestPostGETLocation(accountKeyPair, data.getProperty("new_order_location", ""), "", true);

            }


            // If polling ends without a certificate URL, for example after six pending replies,
            // the run fails here.
            if (((JSONObject) JSONValue.parse(result)).get("certificate") == null) {

                throw new Exception("Error new cert url location is missing! ");

            }


            String cert_loc = (String) ((JSONObject) JSONValue.parse(result)).get("certificate");

            cert = downloadCertificate(accountKeyPair, cert_loc);

            // Start.getCACertificateURL derives the intermediate's location from the issued
            // certificate.
            String caIntermediateCertificateURL = Start.getCACertificateURL(cert);


            X509Certificate caIntermediateCertificate = null;


            // The intermediate is fetched with a plain unsigned request straight from that URL.
            // Any failure is only logged and leaves caIntermediateCertificate null, and that value
            // is still passed to Start.addReply.
            if (caIntermediateCertificateURL != null) {

                try (InputStream is = new URL(caIntermediateCertificateURL).openStream()) {

                    X509CertParser certParser = new X509CertParser();

                    certParser.engineInit(is);

                    caIntermediateCertificate = (X509Certificate) certParser.engineRead();

                } catch (Exception e) {

                    Start.msg(e);

                }
            } else {
            	Start.msg("Could not found intermidiate cert url!");
            }

            // load(null, null) initialises an empty in-memory keystore of the JVM default type;
            // nothing is read from keystore_path here.
            KeyStore jks = KeyStore.getInstance(KeyStore.getDefaultType());
            jks.load(null, null);

            
            
            // key_pass goes through Common.encryptDecrypt before use, and the resulting password
            // protects every key entry.
            String key_pass = Common.encryptDecrypt(data.getProperty("key_pass", ""), false);
            
            // Each domain gets an alias equal to its trimmed name, and all entries share the one
            // domain private key. The entry is first set with its self-signed certificate, then
            // Start.addReply receives the issued certificate and the intermediate for the same
            // alias.
            for (int x = 0; x < domains.length; x++) {
                jks.setKeyEntry(
                        domains[x].trim()
                        , domainKeyPair.getPrivate()
                        , key_pass.toCharArray()
                        , new Certificate[]{certChain[x]});

                Start.addReply(jks, cert
                        , domains[x].trim()
                        , key_pass
                        , caIntermediateCertificate);


            }

            
            
            String keystore_pass = Common.encryptDecrypt(data.getProperty("keystore_pass", ""), false);
            
            // Outside staging, the issued certificate is checked, saved and activated. In staging
            // the method ends here with the keystore only in memory.
            if(!data.getProperty("staging", "false").equals("true"))
            {
	            try {
	                if (cert != null)
	                    cert.checkValidity();
	
	            } catch (CertificateExpiredException ce) {
	                // An expired certificate deletes every stored account and domain key file and
	                // the account meta info, then fails the run. A CertificateNotYetValidException
	                // is not caught here and reaches the outer handler instead.
	                Start.msg(ce);
	                if (new File_S(data.getProperty("challenge_path", "") + "account_V02.pub").exists())
	                    new File_S(data.getProperty("challenge_path", "") + "account_V02.pub").delete();
	                if (new File_S(data.getProperty("challenge_path", "") + "account_V02.key").exists())
	                    new File_S(data.getProperty("challenge_path", "") + "account_V02.key").delete();
	
	                if (new File_S(data.getProperty("challenge_path", "") + "account_mata_info_V02.XML").exists())
	                    new File_S(data.getProperty("challenge_path", "") + "account_mata_info_V02.XML").delete();
	
	                if (new File_S(data.getProperty("challenge_path", "") + "domain_V02.key").exists())
	                    new File_S(data.getProperty("challenge_path", "") + "domain_V02.key").delete();
	
	                if (new File_S(data.getProperty("challenge_path", "") + "domain_V02.pub").exists())
	                    new File_S(data.getProperty("challenge_path", "") + "domain_V02.pub").delete();
	                throw new Exception("ERROR: Account and domain key pair expired!");
	            }
	
	
	            Properties key_store_config = new Properties();
		            
		            if (data.containsKey("keystore_path_config") && data.get("keystore_path_config") != null)
		            {
		            	key_store_config = (Properties) data.get("keystore_path_config");
		            }
	            
	            // Writes jks to keystore_path with the keystore_pass value from
	            // Common.encryptDecrypt, using the same optional keystore_path_config as the
	            // earlier location check.
	            Start.saveKeyStore(jks, keystore_pass, data.getProperty("keystore_path", ""),key_store_config);

	            // Passes the instance, keystore path, challenge type and TLS-ALPN port to
	            // AdminControls.updateJKS. Its text result is only logged and never fails the run.
	            Properties p = new Properties();
	            p.put("instance", data.getProperty("plugin_instance", "").trim());
	            p.put("keystore_path", data.getProperty("keystore_path", "").trim());
	            p.put("challenge_type", challenge_type);
	            p.put("tls_alpn_https_port", data.getProperty("tls_alpn_https_port", "443").trim());
	            
	            Class c = Common.common_classLoader.loadClass("crushftp.server.AdminControls");
	            Method method = c.getMethod("updateJKS", new Class[]{Properties.class});

	            String update_jks_result = (String) method.invoke(null, new Object[]{p});
	            
	            Start.msg("JKS update: " + update_jks_result);
	
	            // When run_plugin_after_renew names a task, runPluginEvent is called with the
	            // whole data map as info. A non-empty result is logged as a failure, but the
	            // method still returns normally.
	            if (!data.getProperty("run_plugin_after_renew", "").equals("")) {
	                    Start.msg("Execute CrushTask/Job: " + data.getProperty("run_plugin_after_renew", ""));
	
	                Properties plugin_event = new Properties();
	
	
	                plugin_event.put("plugin_name", "LetsEncrypt");
	
	                plugin_event.put("name", "Run plugin after cert renew.");
	
	                plugin_event.put("run_plugin_identifier", data.getProperty("run_plugin_after_renew", ""));
	
	                plugin_event.put("info", data);
	
	
	                Class event_ac = Common.common_classLoader.loadClass("crushftp.server.AdminControls");
	
	                Method m_runPluginEvent = event_ac.getMethod("runPluginEvent", new Class[]{Properties.class});
	
	                String plugin_event_result = (String) m_runPluginEvent.invoke(null, new Object[]{plugin_event});
	
	                if (!plugin_event_result.equals("")) {
	                        Start.msg("Failed CrushTask/Job: " + data.getProperty("run_plugin_after_renew", "") + " Error message: " + plugin_event_result);
	                }
	                return;
	            }
        }
        }
      catch(Exception e){Start.msg(e);

    	// Exceptions thrown inside a Method.invoke target arrive wrapped in
    	// InvocationTargetException, so the cause is logged as well before the original exception
    	// is rethrown.
    	if(e.getCause() != null)
    		Start.msg(e.getCause());
    	
    	throw e;}
    }

    /**
     * Proves control for each authorization stored by newOrder, so newOrder must have run first.
     * In the tls-alpn-01 branch the xx-th authorization is paired with domains[xx] by position.
     * Authorizations already VALID are skipped. A challenge that doesn't reach VALID throws a
     * message starting "Challenge result Error : ", and fetchCertificate_V02 treats that as final.
     */
    private void challenge(String[] domains, KeyPair accountKeyPair) throws Exception {
        Vector v = (Vector) data.get("authorizations");
        for (int xx = 0; xx < v.size(); xx++) {
            Properties auth = (Properties) v.get(xx);

            // An empty claim makes this a POST-as-GET of the authorization. fillChallengeInfo then
            // copies the status, token and URL of the matching challenge into auth.
            String result = requestPostGETLocation(accountKeyPair, auth.getProperty("authorization", ""), "", false);

            fillChallengeInfo(auth, result);

            if (!auth.getProperty("challenge_status", "").toUpperCase().equals("VALID")) {

                JsonWebKey jwk = JsonWebKey.Factory.newJwk(accountKeyPair.getPublic());
                
                // The public JWK members go into a TreeMap so they serialise in sorted key order
                // with no whitespace. The JWK thumbprint is computed over that form.
                String thumbprint_json = JSONValue.toJSONString(new TreeMap(jwk.toParams(JsonWebKey.OutputControlLevel.PUBLIC_ONLY)));

                MessageDigest md = MessageDigest.getInstance("SHA-256");

                md.update(thumbprint_json.getBytes("UTF-8"));
                
                // Key authorization = token + "." + base64url(SHA-256 of the thumbprint JSON). For
                // a token "abc" this gives "abc." followed by 43 characters, because a 32-byte
                // digest encodes to 43 unpadded base64url characters.
                byte [] authorization =  (auth.getProperty("challenge_token") + "." + Base64Url.encode(md.digest())).getBytes("UTF-8");
                
                // Only http-01 and tls-alpn-01 are handled. For any other challenge_type the
                // pending authorization gets no response, and the loop moves on.
                if (challenge_type.equals("http-01")) {

                    // AdminControls.saveHttpChallengeToken receives the raw key authorization
                    // bytes together with the path, port, replication and instance settings.
                    Properties request = new Properties();
                    request.put("command", "saveHttpChallengeToken");
                    request.put("challenge_path", data.getProperty("challenge_path", ""));
                    request.put("challenge_token", auth.getProperty("challenge_token", ""));
                    request.put("authorization", authorization);
                    request.put("challenge_http_port", data.getProperty("challenge_http_port", ""));
                    request.put("replicate", data.getProperty("replicate", "false"));
                    request.put("instance", data.getProperty("plugin_instance", "").trim());
                    
                    
                    Class c = Common.common_classLoader.loadClass("crushftp.server.AdminControls");
                    Method method = c.getMethod("saveHttpChallengeToken", new Class[]{Properties.class});

                    String save_token_result = (String) method.invoke(null, new Object[]{request});

                    // The reply "http_redirect_reset_required" sets a flag that makes
                    // resetHttpRedrirect run on both the failure path and the success path below.
                    boolean http_redirect_reset = false;
                    if (save_token_result.equals("http_redirect_reset_required"))
                        http_redirect_reset = true;

                    // Posting the JSON object {} starts validation on the server. This reply isn't
                    // inspected; the polling below decides the outcome.
                    result = requestPostGETLocation(accountKeyPair, auth.getProperty("challenge_url", ""), JsonUtil.toJson(new LinkedHashMap<>()), false);

                    // Polls at most 10 times, sleeping 3 s before each POST-as-GET, so the
                    // challenge gets about 30 s to become VALID. The loop runs at least once,
                    // because this branch is only reached when the copied status was not VALID.
                    int attempts = 0;
                    while (!auth.getProperty("challenge_status", "").toUpperCase().equals("VALID") && attempts < 10) {
                        Thread.sleep(3000);
                        attempts++;

                        result = requestPostGETLocation(accountKeyPair, auth.getProperty("challenge_url", ""), "", false);
                        auth.put("challenge_status", ((JSONObject) JSONValue.parse(result)).get("status"));
                    }
                    // Takes error.detail from the last reply when it exists; otherwise the whole
                    // reply text becomes the message. Parse problems here are only logged.
                    if (!auth.getProperty("challenge_status", "").toUpperCase().equals("VALID")) {
                        JSONObject challenge_error = null;
                        String challenge_error_msg = result;
                        try {
                            challenge_error = (JSONObject) ((JSONObject) JSONValue.parse(result)).get("error");
                            if (challenge_error != null)
                                challenge_error_msg = (String) challenge_error.get("detail");
                        } catch (Exception e) {
                        	Start.msg(e);
                        }

                        if (http_redirect_reset) {
                            Properties redirect = new Properties();
                            redirect.put("command", "resetHttpRedrirect");
                            redirect.put("challenge_http_port", data.getProperty("challenge_http_port", ""));
                            redirect.put("replicate", data.getProperty("replicate", "false"));
       
                            Class cc = Common.common_classLoader.loadClass("crushftp.server.AdminControls");
                            Method method_redirect = cc.getMethod("resetHttpRedrirect", new Class[]{Properties.class});

                            method_redirect.invoke(null, new Object[]{request});
                        }
                        throw new Exception("Challenge result Error : " + challenge_error_msg);
                    }

                    if (http_redirect_reset) {
                        Properties redirect = new Properties();
                        redirect.put("command", "resetHttpRedrirect");
                        redirect.put("challenge_http_port", data.getProperty("challenge_http_port", ""));
                        redirect.put("replicate", data.getProperty("replicate", "false"));
   
                        Class cc = Common.common_classLoader.loadClass("crushftp.server.AdminControls");
                        Method method_redirect = cc.getMethod("resetHttpRedrirect", new Class[]{Properties.class});
                        

                        method_redirect.invoke(null, new Object[]{request});
                    }
                }
                if (challenge_type.equals("tls-alpn-01")) {
                    // tls-alpn-01 needs Java 11 or later. Version strings starting with 1.8, 9
                    // or 10 are rejected before anything changes on the server.
                    if (System.getProperty("java.version").startsWith("1.8") || System.getProperty("java.version").startsWith("9") || System.getProperty("java.version").startsWith("10"))
                        throw new Exception("Error : Wrong Java version! TLS ALPN challenge requires Java 11+.");

                    // putTLSALPNChallengeJKS gets the key authorization bytes, the xx-th domain
                    // and the TLS-ALPN port, and returns a Properties that is later passed back to
                    // removeTLSALPNChallengeJKS. A null return ends the run before the challenge
                    // is triggered.
                    Properties server_item_original = null;
                    Properties request = new Properties();
                    request.put("instance", data.getProperty("plugin_instance", "").trim());
                    request.put("command", "putTLSALPNChallengeJKS");
                    request.put("authorization", authorization);
                    request.put("domain", domains[xx]);
                    request.put("tls_alpn_https_port", data.getProperty("tls_alpn_https_port", "443").trim());
                    request.put("replicate", data.getProperty("replicate", "false"));
                    
                    Class c = Common.common_classLoader.loadClass("crushftp.server.AdminControls");
                    Method method = c.getMethod("putTLSALPNChallengeJKS", new Class[]{Properties.class});

                    server_item_original = (Properties) method.invoke(null, new Object[]{request});

                    if (server_item_original == null)
                        throw new Exception("Error : Invalid port " + data.getProperty("tls_alpn_https_port", "443") + "!");

                    if (server_item_original != null) {
                        try {
                            result = requestPostGETLocation(accountKeyPair, auth.getProperty("challenge_url", ""),  JsonUtil.toJson(new LinkedHashMap<>()), false);
                            int attempts = 0;
                            // Because attempts++ sits in the condition, the loop still runs at
                            // most 10 times: attempts 0 to 9 pass the test and 10 fails it, for
                            // about 30 s in all. Each reply is logged.
                            while (!auth.getProperty("challenge_status", "").toUpperCase().equals("VALID") && attempts++ < 10) {
                                Thread.sleep(3000);
                                result = requestPostGETLocation(accountKeyPair, auth.getProperty("challenge_url", ""), "", false);
                                auth.put("challenge_status", ((JSONObject) JSONValue.parse(result)).get("status"));
                                Start.msg("Challenge result: " + result); 
                            }
                        } finally {
                            // This cleanup sits in finally, so the change made by
                            // putTLSALPNChallengeJKS is undone whether polling succeeds, times out
                            // or throws.
                            Properties request2 = new Properties();
                            request2.put("instance", data.getProperty("plugin_instance", "").trim());
                            request2.put("command", "removeTLSALPNChallengeJKS");
                            request2.put("tls_alpn_https_port", data.getProperty("tls_alpn_https_port", "443").trim());
                            request2.put("challenge_path", data.getProperty("challenge_path", ""));
                            request2.put("server_item_original", server_item_original);
                            request2.put("replicate", data.getProperty("replicate", "false"));
                            
                            Class c2 = Common.common_classLoader.loadClass("crushftp.server.AdminControls");
                            Method method2 = c2.getMethod("removeTLSALPNChallengeJKS", new Class[]{Properties.class});
    						method2.invoke(null, new Object[]{request2});
                        }
                        // Unlike the http-01 branch, detail is used only when it is non-null, so
                        // an error object without detail keeps the full reply as the message.
                        if (!auth.getProperty("challenge_status", "").toUpperCase().equals("VALID")) {
                            JSONObject challenge_error = null;
                            String challenge_error_msg = result;
                            try {
                                challenge_error = (JSONObject) ((JSONObject) JSONValue.parse(result)).get("error");
                                if (challenge_error != null)
                                    if (challenge_error.get("detail") != null)
                                        challenge_error_msg = (String) challenge_error.get("detail");
                            } catch (Exception e) {
                            	Start.msg(e);
                            }
                            throw new Exception("Challenge result Error : " + challenge_error_msg);
                        }
                    }
                }
            }
        }

    }

    /**
     * Sends the domains, challenge type, TLS-ALPN port and two ignore flags (as trimmed strings)
     * to AdminControls.checkHostPortForChallenge. It throws when the text result contains
     * "ERROR:"; any other result, including an empty one, lets the run continue.
     */
    public void check_host_and_ports(String[] domains) throws Exception {
        	
    	Properties checkhosts = new Properties();
        
        checkhosts.put("domains", domains);
    	checkhosts.put("challenge_type", challenge_type);
        checkhosts.put("tls_alpn_https_port", data.getProperty("tls_alpn_https_port", "443").trim());
        checkhosts.put("ignore_not_crushftp", data.getProperty("ignore_not_crushftp", "false").trim());
        checkhosts.put("ignore_all_checks", data.getProperty("ignore_all_checks", "false").trim());
        
        Class ac = Common.common_classLoader.loadClass("crushftp.server.AdminControls");
        Method m_checkHostPortForChallenge = ac.getMethod("checkHostPortForChallenge", new Class[]{Properties.class});
        
        String checkHostPortForChallenge = (String) m_checkHostPortForChallenge.invoke(null, new Object[]{checkhosts});
        if(checkHostPortForChallenge.contains("ERROR:"))
        	throw new Exception("Error : "+checkHostPortForChallenge);
    }

    /**
     * On the static object held in serverField, this sets server_list to returned_val, saves
     * settings, calls stop_this_server(x), waits 1 s, then calls start_this_server(x). The system
     * property crushftp.letsencrypt.acme4j_alpn is set to "true" or "false" from activate_alpn
     * after the stop and before the start. getDeclaredMethod finds only methods declared directly
     * on c.
     */
    private void save_restart_server(Class c, Field serverField, Object returned_val, int x, boolean activate_alpn) throws Exception {
        Method method2 = c.getDeclaredMethod("siPUT2", new Class[]{String.class, Object.class});
        method2.invoke(serverField.get(null), new Object[]{"server_list", returned_val});
        Method method3 = c.getDeclaredMethod("save_server_settings", new Class[]{boolean.class});
        method3.invoke(serverField.get(null), new Object[]{new Boolean(false)});
        Method method4 = c.getDeclaredMethod("stop_this_server", new Class[]{int.class});
        method4.invoke(serverField.get(null), new Object[]{new Integer(x)});

        Thread.sleep(1000);

        if (activate_alpn)
            System.getProperties().put("crushftp.letsencrypt.acme4j_alpn", "true");
        else
            System.getProperties().put("crushftp.letsencrypt.acme4j_alpn", "false");

        method4 = c.getDeclaredMethod("start_this_server", new Class[]{int.class});
        method4.invoke(serverField.get(null), new Object[]{new Integer(x)});

    }

    /**
     * Parses result as a JSON object. For each entry of its challenges array whose type equals
     * challenge_type, it copies status, token and url into auth. If several match, the last one
     * wins; if none match, auth keeps whatever it held.
     */
    private void fillChallengeInfo(Properties auth, String result) {
        Object challenges = ((JSONObject) JSONValue.parse(result)).get("challenges");
        if (challenges instanceof JSONArray) {
            JSONArray ja = (JSONArray) challenges;
            for (int x = 0; x < ja.size(); x++) {
                Object obj2 = ja.get(x);
                if (obj2 instanceof JSONObject) {
                    JSONObject jo = (JSONObject) obj2;
                    if (jo.get("type").equals(challenge_type)) {
                        auth.put("challenge_status", jo.get("status"));
                        auth.put("challenge_token", jo.get("token"));
                        auth.put("challenge_url", jo.get("url"));
                        auth.put("challenge_type", challenge_type);
                    }
                }
            }
        }
    }

    /**
     * Loads or creates the RSA account key pair under challenge_path. Outside staging, with both
     * key files present, true reuses the stored account_V02 files and merges
     * account_mata_info_V02.XML into data, while false deletes those files and generates and
     * writes a new pair. In staging, or when either file is missing, a new pair is generated and
     * written only outside staging.
     */
    private KeyPair loadAccountKeyPair(boolean delete_account_keys) throws Exception {

        KeyPair accountKeyPair = null;
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");

        if (!data.getProperty("staging", "false").equals("true") && new File_S(data.getProperty("challenge_path", "") + "account_V02.key").exists() && new File_S(data.getProperty("challenge_path", "") + "account_V02.pub").exists()) {
            if (delete_account_keys) {
                accountKeyPair = Start.loadKeyPair(new File_S(data.getProperty("challenge_path", "") + "account_V02.pub"), new File_S(data.getProperty("challenge_path", "") + "account_V02.key"));
                

                
                if (new File_S(data.getProperty("challenge_path", "") + "account_mata_info_V02.XML").exists()) {
                    Properties meta_info = (Properties)  Common.readXMLObject(data.getProperty("challenge_path", "") + "account_mata_info_V02.XML");
                    // putAll puts back new_account_location, plus the authorizations and finalize
                    // URL that newOrder added to the file, overwriting the current values in data.
                    data.putAll(meta_info);
                }

            } else {
                if (new File_S(data.getProperty("challenge_path", "") + "account_V02.pub").exists())
                    new File_S(data.getProperty("challenge_path", "") + "account_V02.pub").delete();
                if (new File_S(data.getProperty("challenge_path", "") + "account_V02.key").exists())
                    new File_S(data.getProperty("challenge_path", "") + "account_V02.key").delete();

                if (new File_S(data.getProperty("challenge_path", "") + "account_mata_info_V02.XML").exists())
                    new File_S(data.getProperty("challenge_path", "") + "account_mata_info_V02.XML").delete();

                keyGen.initialize(Start.KEY_SIZE, SecureRandom.getInstance("SHA1PRNG"));
                accountKeyPair = keyGen.generateKeyPair();
                Start.writeKeyPair(accountKeyPair, data.getProperty("challenge_path", ""), "account_V02");
            }
        } else {

            keyGen.initialize(Start.KEY_SIZE, SecureRandom.getInstance("SHA1PRNG"));
            accountKeyPair = keyGen.generateKeyPair();
            if (!data.getProperty("staging", "false").equals("true")) {

                Start.writeKeyPair(accountKeyPair, data.getProperty("challenge_path", ""), "account_V02");

            }
        }
        return accountKeyPair;
    }

    /**
     * Follows the same pattern for the domain_V02 files. Outside staging with both files present,
     * true loads them and false deletes and regenerates them. Otherwise a new pair is generated
     * and saved only outside staging. The generator is initialised even when a stored pair is
     * loaded.
     */
    private KeyPair loadDomainKeyPair(boolean delete_domain_keys) throws Exception {
        KeyPair domainKeyPair = null;
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(Start.KEY_SIZE, SecureRandom.getInstance("SHA1PRNG"));
        if (!data.getProperty("staging", "false").equals("true") && new File_S(data.getProperty("challenge_path", "") + "domain_V02.key").exists() && new File_S(data.getProperty("challenge_path", "") + "domain_V02.pub").exists()) {
            if (delete_domain_keys)
                domainKeyPair = Start.loadKeyPair(new File_S(data.getProperty("challenge_path", "") + "domain_V02.pub"), new File_S(data.getProperty("challenge_path", "") + "domain_V02.key"));
            else {
                new File_S(data.getProperty("challenge_path", "") + "domain_V02.key").delete();
                new File_S(data.getProperty("challenge_path", "") + "domain_V02.pub").delete();
                domainKeyPair = keyGen.generateKeyPair();
                Start.writeKeyPair(domainKeyPair, data.getProperty("challenge_path", ""), "domain_V02");
            }
        } else {
            domainKeyPair = keyGen.generateKeyPair();
            if (!data.getProperty("staging", "false").equals("true")) {
                Start.writeKeyPair(domainKeyPair, data.getProperty("challenge_path", ""), "domain_V02");
            }
        }
        return domainKeyPair;
    }

    /**
     * Creates one order covering all domains. The JWS carries kid = new_account_location, so an
     * account URL must already be in data. The reply's Location header becomes new_order_location.
     * Its authorizations list becomes data's authorizations vector, one Properties per URL in
     * reply order, and its finalize URL is stored as well.
     */
    private void newOrder(String[] domains, KeyPair accountKeyPair) throws Exception {
        String nonce = Start.getNonce(getBaseUrl() + "acme/new-nonce");
        Properties config = new Properties();
        URLConnection urlc = URLConnection.openConnection(new VRL(getBaseUrl() + "acme/new-order"), config);
        urlc.setConnectTimeout(Start.TIMEOUT);
        urlc.setReadTimeout(Start.TIMEOUT);
        urlc.setUseCaches(false);
        urlc.setRequestProperty("User-Agent", "acme4j");
        urlc.setRequestMethod("POST");
        urlc.setRequestProperty("Accept", "application/json");
        urlc.setRequestProperty("Accept-Charset", "utf-8");
        urlc.setRequestProperty("Content-Type", "application/jose+json");
        urlc.setDoOutput(true);

        JsonWebSignature jws = new JsonWebSignature();
        JSONObject claim = new JSONObject();
        JSONArray ja = new JSONArray();

        for (int x = 0; x < domains.length; x++) {
            JSONObject identifier = new JSONObject();
            identifier.put("type", "dns");
            identifier.put("value", domains[x]);
            ja.add(identifier);
        }

        claim.put("identifiers", ja);

        // Uses the flattened JSON serialization: protected header, payload and signature are sent
        // as three base64url fields of one JSON object.
        jws.setPayload(claim.toString());
        jws.getHeaders().setObjectHeaderValue("nonce", nonce);
        jws.getHeaders().setObjectHeaderValue("url", getBaseUrl() + "acme/new-order");
        jws.getHeaders().setObjectHeaderValue("kid", data.getProperty("new_account_location"));
        jws.setAlgorithmHeaderValue("RS256");
        jws.setKey(accountKeyPair.getPrivate());


        jws.sign();
        JSONObject jb = new JSONObject();

        jb.put("protected", jws.getHeaders().getEncodedHeader());
        jb.put("payload", jws.getEncodedPayload());
        jb.put("signature", jws.getEncodedSignature());
        byte[] outputData = jb.toJSONString().getBytes("utf-8");

        urlc.setLength(outputData.length);
        OutputStream out = urlc.getOutputStream();
        out.write(outputData);
        out.close();

        int responseCode = urlc.getResponseCode();
        // Any status outside 200 to 299 throws with the code, message and body, and there is no
        // retry here.
        if (responseCode < 200 || responseCode > 299) {
            String errorMsg = URLConnection.consumeResponse(urlc.getInputStream());
            urlc.disconnect();
            throw new Exception(responseCode + urlc.getResponseMessage() + errorMsg);
        }

        Start.msg("V02 New order : " + responseCode + urlc.getResponseMessage());
        
        String result = URLConnection.consumeResponse(urlc.getInputStream());
        Start.msg("new order result : " + result);

        // fetchCertificate_V02 polls this order URL when finalize doesn't return a certificate URL
        // straight away.
        data.put("new_order_location", urlc.getHeaderField("Location"));

        data.put("terms-of-service_V02", urlc.getHeaderField("Link"));

        data.put("nonce_V02", urlc.getHeaderField("Replay-Nonce"));

        urlc.disconnect();
        
        Vector auths = new Vector();
        
        // Makes one authorization entry per URL in the reply. challenge fills in the rest of each
        // entry.
        Object obj = ((JSONObject) JSONValue.parse(result)).get("authorizations");
        
        if (obj instanceof JSONArray) {
        	JSONArray ja2 = (JSONArray) obj;
        	
        	for(int xx=0;xx<ja2.size();xx++) {
        		Properties auth = new Properties();
        		
        		auth.put("authorization", ja2.get(xx)+"");
        		auths.add(auth);
        	}
        		
        }
        
        
        data.put("authorizations", auths);

        data.put("finalize", ((JSONObject) JSONValue.parse(result)).get("finalize"));



        // Outside staging, the authorizations and finalize URL are added to the meta info file
        // that newAccount wrote, so loadAccountKeyPair(true) can restore them on a retry. The file
        // is read and then rewritten.
        if (!data.getProperty("staging", "false").equals("true")) {
            Properties meta_info =(Properties)  Common.readXMLObject(data.getProperty("challenge_path", "") + "account_mata_info_V02.XML");
            meta_info.put("authorizations", data.get("authorizations"));
            meta_info.put("finalize", data.getProperty("finalize", ""));
            Common.writeXMLObject(data.getProperty("challenge_path", "") + "account_mata_info_V02.XML", meta_info, "meta_info");
        }
    }

    /**
     * Registers the account key with the server. The JWS embeds the public key as a jwk header
     * instead of kid, lists no contacts and agrees to the terms of service. The reply's Location
     * header is saved as new_account_location, which every other signed request uses as kid.
     */
    private void newAccount(KeyPair accountKeyPair) throws Exception {
        String nonce = Start.getNonce(getBaseUrl() + "acme/new-nonce");
        Properties config = new Properties();

        URLConnection urlc = URLConnection.openConnection(new VRL(getBaseUrl() + "acme/new-acct"), config);
        urlc.setConnectTimeout(Start.TIMEOUT);
        urlc.setReadTimeout(Start.TIMEOUT);
        urlc.setUseCaches(false);
        urlc.setRequestProperty("User-Agent", "acme4j");
        urlc.setRequestMethod("POST");
        urlc.setRequestProperty("Accept", "application/json");
        urlc.setRequestProperty("Accept-Charset", "utf-8");
        urlc.setRequestProperty("Content-Type", "application/jose+json");
        urlc.setDoOutput(true);

        PublicJsonWebKey jwk = PublicJsonWebKey.Factory.

                newPublicJwk(accountKeyPair.getPublic());

        JsonWebSignature jws = new JsonWebSignature();
        JSONObject claim = new JSONObject();
        JSONArray ja = new JSONArray();
        claim.put("contact", ja);

        claim.put("termsOfServiceAgreed", true);

        jws.setPayload(claim.toString());
        jws.getHeaders().setObjectHeaderValue("nonce", nonce);
        jws.getHeaders().setObjectHeaderValue("url", getBaseUrl() + "acme/new-acct");
        jws.getHeaders().setJwkHeaderValue("jwk", jwk);
        jws.setAlgorithmHeaderValue("RS256");
        jws.setKey(accountKeyPair.getPrivate());


        jws.sign();
        JSONObject jb = new JSONObject();

        jb.put("protected", jws.getHeaders().getEncodedHeader());
        jb.put("payload", jws.getEncodedPayload());
        jb.put("signature", jws.getEncodedSignature());
        byte[] outputData = jb.toJSONString().getBytes("utf-8");

        urlc.setLength(outputData.length);
        OutputStream out = urlc.getOutputStream();
        out.write(outputData);
        out.close();

        int responseCode = urlc.getResponseCode();
        if (responseCode < 200 || responseCode > 299) {
            String errorMsg = URLConnection.consumeResponse(urlc.getInputStream());
            urlc.disconnect();
            throw new Exception(responseCode + urlc.getResponseMessage() + errorMsg);
        }
        Start.msg("V02 New Account : " + urlc.getResponseCode() + urlc.getResponseMessage());


        URLConnection.consumeResponse(urlc.getInputStream());
        data.put("new_account_location", urlc.getHeaderField("Location"));

        data.put("terms-of-service_V02", urlc.getHeaderField("Link"));

        data.put("nonce_V02", urlc.getHeaderField("Replay-Nonce"));

        urlc.disconnect();
        // The meta info file is replaced by one holding only new_account_location; newOrder later
        // adds the order data to it.
        Properties meta_info = new Properties();
        meta_info.put("new_account_location", data.getProperty("new_account_location"));
        if (!data.getProperty("staging", "false").equals("true")) {
            Common.writeXMLObject(data.getProperty("challenge_path", "") + "account_mata_info_V02.XML", meta_info, "meta_info");
        }
    }

    /**
     * Sends a signed POST to location and returns the body of the last reply; an empty claim makes
     * it a POST-as-GET. With retry false it returns after one successful request. With retry true
     * it makes up to six attempts: it stops on status valid, throws on invalid and waits after
     * processing or pending. A non-2xx reply throws at once on any attempt.
     */
    private String requestPostGETLocation(KeyPair accountKeyPair, String location, String claim, boolean retry) throws Exception {

        String result = "";

        for (int x = 1; x < 7; x++) {

            String nonce = Start.getNonce(getBaseUrl() + "acme/new-nonce");
            Properties config = new Properties();
            URLConnection urlc = URLConnection.openConnection(new VRL(location), config);


            urlc.setConnectTimeout(Start.TIMEOUT);
            urlc.setReadTimeout(Start.TIMEOUT);
            urlc.setUseCaches(false);
            urlc.setRequestProperty("User-Agent", "acme4j");
            urlc.setRequestMethod("POST");
            urlc.setRequestProperty("Accept", "application/json");
            urlc.setRequestProperty("Accept-Charset", "utf-8");
            urlc.setRequestProperty("Content-Type", "application/jose+json");
            urlc.setDoOutput(true);
            JsonWebSignature jws = new JsonWebSignature();
            jws.setPayload(claim);
            jws.getHeaders().setObjectHeaderValue("nonce", nonce);
            jws.getHeaders().setObjectHeaderValue("url", location);
            jws.getHeaders().setObjectHeaderValue("kid", data.getProperty("new_account_location"));
            jws.setAlgorithmHeaderValue("RS256");
            jws.setKey(accountKeyPair.getPrivate());


            jws.sign();
            JSONObject jb = new JSONObject();

            jb.put("protected", jws.getHeaders().getEncodedHeader());
            jb.put("payload", jws.getEncodedPayload());
            jb.put("signature", jws.getEncodedSignature());
            byte[] outputData = jb.toJSONString().getBytes("utf-8");

            urlc.setLength(outputData.length);
            OutputStream out = urlc.getOutputStream();
            out.write(outputData);
            out.close();

            int responseCode = urlc.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                String errorMsg = URLConnection.consumeResponse(urlc.getInputStream());
                urlc.disconnect();
                throw new Exception(responseCode + urlc.getResponseMessage() + errorMsg);
            }
            Start.msg("Get Location : " + location + " => " + responseCode + urlc.getResponseMessage());
            
            result = URLConnection.consumeResponse(urlc.getInputStream());
            urlc.disconnect();
            Start.msg(location + " response : " + result);
            
            
            if (!retry)
                break;

            // A reply with no status, or with a status such as ready, starts the next attempt
            // immediately without waiting.
            if (((JSONObject) JSONValue.parse(result)).get("status") != null) {

                if (((JSONObject) JSONValue.parse(result)).get("status").toString().trim().equals("processing") || ((JSONObject) JSONValue.parse(result)).get("status").toString().trim().equals("pending")) {

                    // exponential back-off while the order is still being processed
                    long delay = (long) (Math.pow(2, x) * 1000);
                    // The delay is 2^x seconds, so attempts 1 to 6 wait 2, 4, 8, 16, 32 and 64 s,
                    // up to 126 s in all. After the sixth wait the loop ends and the last pending
                    // reply is returned.
                    Thread.sleep(delay);
                    continue;
                }

                if (((JSONObject) JSONValue.parse(result)).get("status").toString().trim().equals("invalid")) {
                    throw new Exception("ERROR: This cert request is invalid! Response :" + result);
                }


                if (((JSONObject) JSONValue.parse(result)).get("status").toString().trim().equals("valid"))
                    break;

            }
        }
        return result;
    }

    /**
     * Sends a POST-as-GET to the certificate URL asking for a PEM chain.
     * CertificateFactory.generateCertificate parses only the first certificate in the stream,
     * which is the issued certificate; the rest of the chain is not read.
     */
    X509Certificate downloadCertificate(KeyPair accountKeyPair, String location) throws Exception {
        Properties config = new Properties();
        URLConnection urlc = URLConnection.openConnection(new VRL(location), config);

        urlc.setConnectTimeout(Start.TIMEOUT);
        urlc.setReadTimeout(Start.TIMEOUT);
        urlc.setUseCaches(false);
        urlc.setRequestProperty("User-Agent", "acme4j");
        urlc.setRequestMethod("POST");
        urlc.setRequestProperty("Accept", "application/pem-certificate-chain");
        urlc.setRequestProperty("Accept-Charset", "utf-8");
        urlc.setRequestProperty("Content-Type", "application/jose+json");
        urlc.setDoOutput(true);
        String nonce = Start.getNonce(getBaseUrl() + "acme/new-nonce");
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload("");
        jws.getHeaders().setObjectHeaderValue("nonce", nonce);
        jws.getHeaders().setObjectHeaderValue("url", location);

        jws.getHeaders().setObjectHeaderValue("kid", data.getProperty("new_account_location"));


        jws.setAlgorithmHeaderValue("RS256");
        jws.setKey(accountKeyPair.getPrivate());


        jws.sign();
        JSONObject jb = new JSONObject();

        jb.put("protected", jws.getHeaders().getEncodedHeader());
        jb.put("payload", jws.getEncodedPayload());
        jb.put("signature", jws.getEncodedSignature());
        byte[] outputData = jb.toJSONString().getBytes("utf-8");

        urlc.setLength(outputData.length);
        OutputStream out = urlc.getOutputStream();
        out.write(outputData);
        out.close();

        int responseCode = urlc.getResponseCode();
        if (responseCode < 200 || responseCode > 299) {
            String errorMsg = URLConnection.consumeResponse(urlc.getInputStream());
            urlc.disconnect();
            throw new Exception(responseCode + urlc.getResponseMessage() + errorMsg);
        }
        Start.msg("Download Certificate : " + urlc.getResponseCode() + urlc.getResponseMessage());
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) cf.generateCertificate(urlc.getInputStream());
        urlc.disconnect();
        return cert;
    }


    /**
     * Builds a self-signed certificate with issuer and subject CN=acme.invalid, a serial taken
     * from the current time in milliseconds, and a validity from now to 604800000 ms later. It
     * carries a subjectAltName holding only domain and a critical extension that wraps
     * acmeValidation in a DER octet string. acmeValidation must be exactly 32 bytes, otherwise
     * IllegalArgumentException is thrown. The DER result is re-read through CertificateFactory to
     * return a JDK X509Certificate.
     */
    public X509Certificate createTlsAlpn01Certificate(KeyPair keypair, String domain, byte[] acmeValidation) throws Exception {
        if (acmeValidation == null || acmeValidation.length != 32) {
            throw new IllegalArgumentException("Bad acmeValidation parameter");
        }

        X500Name issuer = new X500Name("CN=acme.invalid");
        BigInteger serial = BigInteger.valueOf(System.currentTimeMillis());
        java.util.Date notBefore = new java.util.Date();

        java.util.Date notAfter = new java.util.Date(notBefore.getTime() + 604800000L);


        JcaX509v3CertificateBuilder certBuilder

                = new JcaX509v3CertificateBuilder(issuer, serial, notBefore, notAfter, issuer, keypair.getPublic());


        GeneralName[] gns = new GeneralName[1];

        gns[0] = new GeneralName(GeneralName.dNSName, domain);

        certBuilder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(gns));

        certBuilder.addExtension(new ASN1ObjectIdentifier("1.3.6.1.5.5.7.1.31"), true, new DEROctetString(acmeValidation));


        JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder("SHA256withRSA");
        byte[] cert = certBuilder.build(signerBuilder.build(keypair.getPrivate())).getEncoded();
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert));
    }


    private String getBaseUrl() {
        if (data.getProperty("acme_host", "").equals(""))
            data.put("acme_host", parent.getDefaults().getProperty("acme_host"));
        if (data.getProperty("acme_staging_host", "").equals(""))
            data.put("acme_staging_host", parent.getDefaults().getProperty("acme_staging_host"));

        if (data.getProperty("staging", "false").equals("true")) {
            if (data.getProperty("acme_staging_host", "").equals("")) {
                data.put("acme_staging_host", "acme-staging-v02.api.letsencrypt.org");
            }
            return "https://" + data.getProperty("acme_staging_host", "acme-staging-v02.api.letsencrypt.org") + "/";

        } else {

            if (data.getProperty("acme_host", "").equals("")) {
                data.put("acme_host", "acme-v02.api.letsencrypt.org");
            }

            return "https://" + data.getProperty("acme_host", "acme-v02.api.letsencrypt.org") + "/";

        }
    }


    /**
     * Signs payload with the account key (kid = new_account_location) and sends it in compact
     * serialization, the dot-joined header.payload.signature form, rather than the JSON object the
     * other request methods send. A non-2xx reply throws. On success the Replay-Nonce header is
     * stored as nonce_V02 and the body is returned.
     */
    private String sendSignedRequest(String location, String payload, KeyPair accountKeyPair) throws Exception {
        Properties config = new Properties();
        URLConnection urlc = URLConnection.openConnection(new VRL(location), config);

        urlc.setConnectTimeout(Start.TIMEOUT);
        urlc.setReadTimeout(Start.TIMEOUT);
        urlc.setUseCaches(false);
        urlc.setRequestProperty("User-Agent", "acme4j");
        urlc.setRequestMethod("POST");
        urlc.setRequestProperty("Accept", "application/json");
        urlc.setRequestProperty("Accept-Charset", "utf-8");
        urlc.setRequestProperty("Content-Type", "application/jose+json");
        urlc.setDoOutput(true);

        String nonce = Start.getNonce(getBaseUrl() + "acme/new-nonce");


        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(payload);
        jws.setAlgorithmHeaderValue("RS256");
        jws.setHeader("nonce", nonce);
        jws.setHeader("url", location);
        jws.setHeader("kid", data.getProperty("new_account_location"));
        jws.setKey(accountKeyPair.getPrivate());

        byte[] outputData = jws.getCompactSerialization().getBytes("utf-8");

        urlc.setLength(outputData.length);
        OutputStream out = urlc.getOutputStream();
        out.write(outputData);
        out.close();

        int responseCode = urlc.getResponseCode();
        if (responseCode < 200 || responseCode > 299) {
            String errorMsg = URLConnection.consumeResponse(urlc.getInputStream());
            urlc.disconnect();
            throw new Exception(responseCode + urlc.getResponseMessage() + errorMsg);
        }
        Start.msg("V02 Signed Request : " + responseCode + urlc.getResponseMessage());
        String result = URLConnection.consumeResponse(urlc.getInputStream());
        data.put("nonce_V02", urlc.getHeaderField("Replay-Nonce"));
        urlc.disconnect();
        return result;
    }
}
