/*
 * A short example that does the host server's part and no more: it holds the plug-in's settings
 * (kept in target/example/plugin_pref.XML between runs, as the host keeps its prefs), starts the
 * host's web listener, creates LetsEncrypt.Start and runs one action.
 *
 *   stubs/run example.Example fetch_certs|update_server_status [name=value ...]
 *
 * The name=value arguments override the settings in example.properties beside this file.
 */
package example;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Properties;

import com.crushftp.client.Common;
import com.crushftp.client.VRL;
import com.sun.net.httpserver.HttpServer;

import LetsEncrypt.Start;
import crushftp.server.WebInterfaceListener;

public class Example {

    public static void main(String[] args) throws Exception {
        if (System.getProperty("crushftp.prefs") == null)
            System.setProperty("crushftp.prefs", "target/example/");
        String prefs = System.getProperty("crushftp.prefs");
        new File(prefs + "WebInterface/").mkdirs();

        Start start = new Start();
        Properties settings = settings(start, args);
        HttpServer web = WebInterfaceListener.start(Integer.parseInt(settings.getProperty("host_http_port", "80")));
        Properties info;
        try {
            info = run(start, settings, args.length > 0 ? args[0] : "fetch_certs", new Properties());
        } finally {
            web.stop(0);
        }
        Common.writeXMLObject(prefs + "plugin_pref.XML", settings, "plugin_pref");

        System.out.println("STATUS: " + info.getProperty("STATUS"));
        if (info.get("ERROR") != null)
            System.out.println("ERROR: " + info.get("ERROR"));
        System.out.println("auto_update_info: " + settings.getProperty("auto_update_info"));
        File keystore = new File(new VRL(settings.getProperty("keystore_path")).getPath());
        if (keystore.exists()) {
            KeyStore jks = KeyStore.getInstance(KeyStore.getDefaultType());
            try (FileInputStream in = new FileInputStream(keystore)) {
                jks.load(in, Common.encryptDecrypt(settings.getProperty("keystore_pass"), false).toCharArray());
            }
            for (String alias : Collections.list(jks.aliases())) {
                X509Certificate cert = (X509Certificate) jks.getCertificate(alias);
                System.out.println("keystore entry " + alias + ": subject " + cert.getSubjectX500Principal() + ", issuer " + cert.getIssuerX500Principal() + ", ends " + cert.getNotAfter() + ", chain of " + jks.getCertificateChain(alias).length);
            }
        }
    }

    /**
     * The settings object the host holds: the plug-in's defaults, what was kept from the last run,
     * example.properties, then the name=value arguments; passwords encoded. Handed to setSettings.
     */
    public static Properties settings(Start start, String[] args) throws Exception {
        Properties settings = start.getDefaults();
        Properties saved = (Properties) Common.readXMLObject(System.getProperty("crushftp.prefs") + "plugin_pref.XML");
        if (saved != null)
            settings.putAll(saved);
        Properties file = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/src/main/java/example/example.properties")) {
            file.load(in);
        }
        for (int x = 1; x < args.length; x++)
            file.put(args[x].split("=", 2)[0], args[x].split("=", 2)[1]);
        settings.putAll(file);
        settings.put("key_pass", Common.encryptDecrypt(file.getProperty("key_pass"), true));
        settings.put("keystore_pass", Common.encryptDecrypt(file.getProperty("keystore_pass"), true));
        start.setSettings(settings);
        return settings;
    }

    /** Calls the plug-in as the host does for the action; the results come back in the answer. */
    public static Properties run(Start start, Properties settings, String action, Properties server_info) {
        Properties info = new Properties();
        if (action.equals("update_server_status")) {
            info.put("plugin_pref", settings);
            info.put("server_info", server_info);
        } else {
            info.putAll(settings);
        }
        info.put("action", action);
        start.run(info);
        return info;
    }
}
