/*
 * Stand-in for the host server's AdminControls: only the calls that the plug-in makes by
 * reflection, each taking one Properties. Where the host would change its own ports and settings,
 * this prints what it would do; the challenge parts (the http-01 token file and the tls-alpn-01
 * listener) do their work for real.
 */
package crushftp.server;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import LetsEncrypt.FetchCertV02;

public class AdminControls {

    /** The tls-alpn-01 challenge listeners, by port. */
    private static final ConcurrentHashMap<Integer, SSLServerSocket> challenge_listeners = new ConcurrentHashMap<>();

    public static String checkHostPortForChallenge(Properties request) {
        if (request.getProperty("ignore_all_checks", "false").equals("true"))
            return "All checks ignored.";
        for (String domain : (String[]) request.get("domains")) {
            try {
                InetAddress.getByName(domain.trim());
            } catch (Exception e) {
                return "ERROR: Domain " + domain + " does not resolve: " + e;
            }
        }
        if (request.getProperty("challenge_type", "").equals("tls-alpn-01") && port(request) < 0)
            return "ERROR: Invalid TLS ALPN https port: " + request.getProperty("tls_alpn_https_port");
        return "OK";
    }

    /** Writes the key authorization where the host's web listener serves it. */
    public static String saveHttpChallengeToken(Properties request) throws Exception {
        try (FileOutputStream out = new FileOutputStream(request.getProperty("challenge_path") + request.getProperty("challenge_token"))) {
            out.write((byte[]) request.get("authorization"));
        }
        return "";
    }

    public static String resetHttpRedrirect(Properties request) {
        return "";
    }

    /**
     * Serves the tls-alpn-01 certificate for the domain on the port, answering the ALPN protocol
     * "acme-tls/1". Null when the port is not a number or can't be served.
     */
    public static Properties putTLSALPNChallengeJKS(Properties request) {
        int port = port(request);
        if (port < 0)
            return null;
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(2048);
            KeyPair keyPair = keyGen.generateKeyPair();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((byte[]) request.get("authorization"));
            Certificate cert = new FetchCertV02(new Properties(), null).createTlsAlpn01Certificate(keyPair, request.getProperty("domain"), digest);

            char[] pass = "challenge".toCharArray();
            KeyStore jks = KeyStore.getInstance("PKCS12");
            jks.load(null, null);
            jks.setKeyEntry("challenge", keyPair.getPrivate(), pass, new Certificate[]{cert});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(jks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);

            Properties original = new Properties();
            original.put("port", String.valueOf(port));
            SSLServerSocket old = challenge_listeners.remove(port);
            original.put("served", old == null ? "nothing" : "an earlier challenge certificate");
            if (old != null)
                old.close();

            SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket();
            server.setReuseAddress(true);
            // Bound to the loopback address only, so only local clients reach this listener; a
            // real tls-alpn-01 check is made by the ACME certificate authority over the network to
            // the domain's port 443, which the host's public HTTPS port must answer.
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            SSLParameters params = server.getSSLParameters();
            params.setApplicationProtocols(new String[]{"acme-tls/1"});
            server.setSSLParameters(params);
            challenge_listeners.put(port, server);
            Thread t = new Thread(() -> {
                while (!server.isClosed()) {
                    try (SSLSocket s = (SSLSocket) server.accept()) {
                        s.setSoTimeout(10000);
                        s.startHandshake();
                    } catch (Exception e) {
                        // a failed handshake or the listener's removal
                    }
                }
            }, "tls-alpn-01 challenge " + port);
            t.setDaemon(true);
            t.start();
            System.out.println("AdminControls: serving the tls-alpn-01 certificate of " + request.getProperty("domain") + " on port " + port);
            return original;
        } catch (Exception e) {
            System.out.println("AdminControls: can't serve port " + port + ": " + e);
            return null;
        }
    }

    public static String removeTLSALPNChallengeJKS(Properties request) throws Exception {
        int port = port(request);
        SSLServerSocket server = challenge_listeners.remove(port);
        if (server != null)
            server.close();
        return "Removed the tls-alpn-01 challenge from port " + port + "; it serves " + ((Properties) request.get("server_item_original")).getProperty("served") + " again.";
    }

    public static String updateJKS(Properties request) {
        return print("updateJKS: keystore " + request.getProperty("keystore_path") + " applied to HTTPS port " + request.getProperty("tls_alpn_https_port"));
    }

    public static String runPluginEvent(Properties event) {
        print("runPluginEvent: " + event.getProperty("name") + " run_plugin_identifier=" + event.getProperty("run_plugin_identifier"));
        return "";
    }

    public static String restartAllHttpsPorts(Properties request) {
        return print("restartAllHttpsPorts: restarted all HTTPS ports " + request.getProperty("instance", ""));
    }

    private static String print(String s) {
        System.out.println("AdminControls: " + s);
        return s;
    }

    /** The tls_alpn_https_port, or -1 when it is not a port number. */
    private static int port(Properties request) {
        try {
            int port = Integer.parseInt(request.getProperty("tls_alpn_https_port", "").trim());
            return port > 0 && port < 65536 ? port : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
