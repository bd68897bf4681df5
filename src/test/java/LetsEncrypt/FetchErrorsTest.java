/*
 * Runs fetch_certs with one bad setting at a time and checks the error text for an invalid ACME
 * host name, a domain that does not resolve, and an empty keystore path.
 */
package LetsEncrypt;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Test;

/** Errors of fetch_certs that end the job before any ACME request. */
public class FetchErrorsTest {

    /**
     * STATUS stays Success even when the job fails, so the failure is read only from ERROR;
     * String.valueOf turns an absent ERROR into "null".
     */
    private String fetch(String... overrides) throws Exception {
        Properties info = TestHost.run(new Start(), "fetch_certs", overrides);
        assertEquals("Success", info.getProperty("STATUS"));
        return String.valueOf(info.get("ERROR"));
    }

    @Test
    public void errorsBeforeAnyAcmeRequest() throws Exception {
        assertTrue(fetch("acme_host=not a host!").contains("Invalid host name for ACME: not a host!"));

        String error = fetch("domains=www.example.test,nowhere.example.test");
        assertTrue(error, error.contains("Error : ERROR: Domain nowhere.example.test does not resolve"));

        assertTrue(fetch("keystore_path=").contains("Missing Keystore location"));
    }
}
