/*
 * Runs update_server_status after fetch_certs has filled the keystore, passing the Properties from
 * Start.getSettings so the test can read the auto_update_info that the action writes back. One
 * test has the shared CA issue a 10-day certificate, which falls inside the 14-day renewal window,
 * and expects a renewal. The other checks three cases: a fresh last_letsencrypt_check stamp skips
 * the run, a distant expiry is only checked, and a failed renewal leaves the keystore as it was.
 */
package LetsEncrypt;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.junit.Test;

import acmeca.AcmeCA;
import example.Example;

/** update_server_status after a fetch_certs, with plugin_pref as Start.run left it, as the example runs it. */
public class AutoUpdateTest {

    /**
     * 70 * DAY is 6,048,000,000, which is past the int range, so the long literals matter.
     */
    private static final long DAY = 24L * 3600L * 1000L;

    @Test
    public void renewsACertificateEndingWithinBeforeDays() throws Exception {
        AcmeCA ca = TestHost.start();
        Start start = new Start();
        X509Certificate before;
        try {
            // TestHost.start returns one CA shared by the whole JVM, so the short validity is
            // undone in finally before other tests fetch.
            ca.setValidityDays(10);
            assertNull(TestHost.run(start, "fetch_certs").get("ERROR"));
            before = TestHost.assertKeystore();
        } finally {
            ca.setValidityDays(90);
        }
        Properties plugin_pref = start.getSettings();
        Properties info = Example.run(start, plugin_pref, "update_server_status", new Properties());
        assertNull(info.get("ERROR"));
        X509Certificate after = TestHost.assertKeystore();
        // Worked case: the old certificate ends about 10 days out and the renewed 90-day one about
        // 90 days out, a gap near 80 days, so more than 70 proves a renewal and leaves slack.
        assertTrue(after.getNotAfter().getTime() - before.getNotAfter().getTime() > 70 * DAY);
        assertTrue(plugin_pref.getProperty("auto_update_info"), plugin_pref.getProperty("auto_update_info").matches("Last check : .* Cert update: SUCCESS +\\| New expire date: " + after.getNotAfter()));
    }

    @Test
    public void checksWithoutRenewing() throws Exception {
        TestHost.start();
        Start start = new Start();
        assertNull(TestHost.run(start, "fetch_certs").get("ERROR"));
        X509Certificate cert = TestHost.assertKeystore();
        Properties plugin_pref = start.getSettings();

        // The check period is not over: nothing happens.
        Properties server_info = new Properties();
        String now = String.valueOf(System.currentTimeMillis());
        server_info.put("last_letsencrypt_check", now);
        // A sentinel value shows whether the action wrote auto_update_info at all.
        plugin_pref.put("auto_update_info", "untouched");
        Example.run(start, plugin_pref, "update_server_status", server_info);
        assertEquals(now, server_info.getProperty("last_letsencrypt_check"));
        assertEquals("untouched", plugin_pref.getProperty("auto_update_info"));

        // The certificate ends later than before_days (14): checked, not renewed.
        Properties info = Example.run(start, plugin_pref, "update_server_status", new Properties());
        assertNull(info.get("ERROR"));
        assertTrue(plugin_pref.getProperty("auto_update_info").matches("Last check: .* The cert will expire: " + cert.getNotAfter()));
        // Certificate equality compares encoded forms, so this proves the keystore still holds the
        // very same certificate.
        assertEquals(cert, TestHost.assertKeystore());

        // A renewal that fails: ERROR, the host's alert, and the next check about a day later.
        plugin_pref.put("auto_update_run_before_days", "100");
        // With the window raised to 100 days, a 90-day certificate is due, so a renewal is tried
        // against this host and the error should name it.
        plugin_pref.put("acme_host", "acme.down.test");
        server_info = new Properties();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            info = Example.run(start, plugin_pref, "update_server_status", server_info);
        } finally {
            System.setOut(out);
        }
        assertTrue(String.valueOf(info.get("ERROR")).contains("acme.down.test"));
        assertTrue(printed.toString().contains("TaskBridge alert: pluginMessage_Let's Encrypt Plugin : Error on update : "));
        assertTrue(plugin_pref.getProperty("auto_update_info").matches("Last check : .* Cert update: .*acme.down.test.*"));
        // Worked case, taking the check period as five days: a stamp about four days back gives
        // last + 5 days − now ≈ one day, and the assertion allows 0.9 to 1 day.
        long next = Long.parseLong(server_info.getProperty("last_letsencrypt_check")) + 5 * DAY - System.currentTimeMillis();
        assertTrue(next > 0.9 * DAY && next <= DAY);
        assertEquals(cert, TestHost.assertKeystore());
    }
}
