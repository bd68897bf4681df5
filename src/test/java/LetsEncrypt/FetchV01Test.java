/*
 * Runs fetch_certs over ACME v1 and counts the CA's new-reg POSTs to check account handling. The
 * first run, with the account files deleted, registers once. A second run reuses the saved account
 * and domain key, and delete_domain_keys=true yields a new key.
 */
package LetsEncrypt;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

import acmeca.AcmeCA;

/** fetch_certs with request_version V01 against the CA stand-in, as the example runs it. */
public class FetchV01Test {

    /**
     * Deleting the keystore first makes assertKeystore read only this run's output;
     * request_version=V01 is placed ahead of the overrides.
     */
    private Properties fetch(String... overrides) throws Exception {
        new File(TestHost.KEYSTORE).delete();
        String[] args = new String[overrides.length + 1];
        args[0] = "request_version=V01";
        System.arraycopy(overrides, 0, args, 1, overrides.length);
        return TestHost.run(new Start(), "fetch_certs", args);
    }

    @Test
    public void fetchThenReuseTheAccount() throws Exception {
        AcmeCA ca = TestHost.start();
        for (String f : new String[]{"account.key", "account.pub", "account_mata_info.XML"})
            new File(TestHost.PREFS + "WebInterface/" + f).delete();
        // The counter is cumulative on the shared CA, so counts are taken relative to this
        // baseline.
        int registrations = ca.requests("acme/new-reg");

        assertNull(fetch().get("ERROR"));
        byte[] domainKey = TestHost.assertKeystore().getPublicKey().getEncoded();
        assertEquals(registrations + 1, ca.requests("acme/new-reg"));

        // A later run finds the account, with its terms, and keeps the domain key.
        assertNull(fetch().get("ERROR"));
        assertArrayEquals(domainKey, TestHost.assertKeystore().getPublicKey().getEncoded());
        assertEquals(registrations + 1, ca.requests("acme/new-reg"));

        assertNull(fetch("delete_domain_keys=true").get("ERROR"));
        assertFalse(java.util.Arrays.equals(domainKey, TestHost.assertKeystore().getPublicKey().getEncoded()));
    }
}
