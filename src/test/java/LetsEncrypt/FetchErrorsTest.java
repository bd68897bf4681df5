package LetsEncrypt;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import example.Example;

/** Errors of fetch_certs that end the job before any ACME request. */
public class FetchErrorsTest {

    @Rule
    public TemporaryFolder prefs = new TemporaryFolder();

    private String fetch(String... overrides) throws Exception {
        System.setProperty("crushftp.prefs", prefs.getRoot() + "/");
        String[] args = new String[overrides.length + 1];
        args[0] = "fetch_certs";
        System.arraycopy(overrides, 0, args, 1, overrides.length);
        Start start = new Start();
        Properties info = Example.run(start, Example.settings(start, args), "fetch_certs", null);
        assertEquals("Success", info.getProperty("STATUS"));
        return String.valueOf(info.get("ERROR"));
    }

    @Test
    public void errorsBeforeAnyAcmeRequest() throws Exception {
        prefs.newFolder("WebInterface");
        assertTrue(fetch("acme_host=not a host!").contains("Invalid host name for ACME: not a host!"));

        String error = fetch("domains=www.example.test,nowhere.example.test", "keystore_path=" + prefs.getRoot() + "/k.jks");
        assertTrue(error, error.contains("Error : ERROR: Domain nowhere.example.test does not resolve"));

        assertTrue(fetch("keystore_path=").contains("Missing Keystore location"));
    }
}
