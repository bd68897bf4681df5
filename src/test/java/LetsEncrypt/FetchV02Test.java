package LetsEncrypt;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

import acmeca.AcmeCA;
import crushftp.server.WebInterfaceListener;

/** fetch_certs with ACME v2 against the CA stand-in, as the example runs it. */
public class FetchV02Test {

    AcmeCA ca;

    /**
     * Runs before each test: TestHost creates the CA only once per JVM, and removing the keystore
     * lets the staging and failure cases prove that nothing was written.
     */
    @Before
    public void start() throws Exception {
        ca = TestHost.start();
        new File(TestHost.KEYSTORE).delete();
    }

    @Test
    public void http01() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        Properties info;
        try {
            info = TestHost.run(new Start(), "fetch_certs", "run_plugin_after_renew=after-renew-task");
        } finally {
            System.setOut(out);
        }
        assertNull(info.get("ERROR"));
        TestHost.assertKeystore();
        assertTrue(printed.toString().contains("AdminControls: updateJKS: keystore " + TestHost.KEYSTORE));
        assertTrue(printed.toString().contains("AdminControls: runPluginEvent: Run plugin after cert renew. run_plugin_identifier=after-renew-task"));
    }

    @Test
    public void tlsAlpn01() throws Exception {
        // Port 5001 is the tls-alpn port TestHost gave the CA, so the CA's handshake reaches the
        // plug-in's listener there.
        Properties info = TestHost.run(new Start(), "fetch_certs", "challenge_type=tls-alpn-01", "tls_alpn_https_port=5001");
        assertNull(info.get("ERROR"));
        TestHost.assertKeystore();
        // A refused connection after the job shows that the challenge listener on that port was
        // closed.
        try (Socket s = new Socket("127.0.0.1", 5001)) {
            fail("the host's tls-alpn-01 challenge listener is still there");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void stagingSavesNothing() throws Exception {
        int orders = ca.requests("acme/new-order");
        Properties info = TestHost.run(new Start(), "fetch_certs", "staging=true");
        assertNull(info.get("ERROR"));
        assertEquals(orders + 1, ca.requests("acme/new-order"));
        assertFalse(new File(TestHost.KEYSTORE).exists());
    }

    @Test
    public void failedChallengeIsNotTriedAgain() throws Exception {
        int orders = ca.requests("acme/new-order");
        // Stopping the host's port-80 listener makes the CA's http-01 fetch fail; the listener is
        // restarted in finally because other tests share TestHost.web.
        TestHost.web.stop(0);
        Properties info;
        try {
            info = TestHost.run(new Start(), "fetch_certs");
        } finally {
            TestHost.web = WebInterfaceListener.start(80);
        }
        assertTrue(String.valueOf(info.get("ERROR")), String.valueOf(info.get("ERROR")).contains("Challenge result Error : Could not reach mail.example.test for http-01"));
        assertEquals(orders + 1, ca.requests("acme/new-order"));
        assertFalse(new File(TestHost.KEYSTORE).exists());
    }
}
