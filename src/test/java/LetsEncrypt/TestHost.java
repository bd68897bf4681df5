package LetsEncrypt;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;

import acmeca.AcmeCA;
import crushftp.server.WebInterfaceListener;
import example.Example;

/**
 * What the example runs the plug-in against, started once per test JVM: the CA stand-in on 443
 * and the host's web listener on 80, serving PREFS + "WebInterface/".
 */
class TestHost {

    static final String PREFS = "target/test-host/";
    static final String KEYSTORE = PREFS + "domain.jks";
    static AcmeCA ca;
    static HttpServer web;

    static synchronized AcmeCA start() throws Exception {
        if (ca == null) {
            prefs();
            ca = new AcmeCA(443, 80, 5001, 90);
            ca.start(System.getProperty("javax.net.ssl.trustStore"));
            web = WebInterfaceListener.start(80);
        }
        return ca;
    }

    static void prefs() {
        System.setProperty("crushftp.prefs", PREFS);
        new File(PREFS + "WebInterface/").mkdirs();
    }

    /** Runs the action as the example does, with the settings overridden by name=value. */
    static Properties run(Start start, String action, String... overrides) throws Exception {
        prefs();
        String[] args = new String[overrides.length + 2];
        args[0] = action;
        args[1] = "keystore_path=" + KEYSTORE;
        System.arraycopy(overrides, 0, args, 2, overrides.length);
        return Example.run(start, Example.settings(start, args), action, new Properties());
    }

    /** The keystore holds both example domains, each with the chain [CA certificate for both names, CA root]. */
    static X509Certificate assertKeystore() throws Exception {
        KeyStore jks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            jks.load(in, "changeit".toCharArray());
        }
        assertEquals(2, jks.size());
        X509Certificate leaf = null;
        for (String alias : new String[]{"www.example.test", "mail.example.test"}) {
            Certificate[] chain = jks.getCertificateChain(alias);
            assertEquals(2, chain.length);
            leaf = (X509Certificate) chain[0];
            X509Certificate root = (X509Certificate) chain[1];
            assertEquals("CN=ACME CA stand-in root", root.getSubjectX500Principal().getName());
            leaf.verify(root.getPublicKey());
            assertEquals(2, leaf.getSubjectAlternativeNames().size());
            for (List<?> san : leaf.getSubjectAlternativeNames())
                assertTrue(san.get(1).equals("www.example.test") || san.get(1).equals("mail.example.test"));
            assertNotNull(jks.getKey(alias, "changeit".toCharArray()));
        }
        return leaf;
    }
}
