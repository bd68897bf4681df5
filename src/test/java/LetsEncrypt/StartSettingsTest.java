/*
 * Checks Start's settings cycle. getDefaults builds a new Properties on each call, and setSettings
 * lowercases the domains in place and keeps the object. A fresh Start's getSettings then returns
 * that same object with version set to 1.3.3, so later edits show through.
 */
package LetsEncrypt;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Test;

public class StartSettingsTest {

    @Test
    public void settingsJob() throws Exception {
        Start start = new Start();
        Properties defaults = start.getDefaults();
        assertNotSame(defaults, start.getDefaults());
        assertTrue(defaults.get("keystore_path_config") instanceof Properties);
        assertEquals("http-01", defaults.getProperty("challenge_type"));
        assertEquals("14", defaults.getProperty("auto_update_run_before_days"));

        defaults.put("domains", "WWW.Example.TEST,Mail.Example.test");
        defaults.put("version", "0");
        // The "0" version shows that getSettings overwrites whatever version was stored.
        start.setSettings(defaults);
        assertEquals("www.example.test,mail.example.test", defaults.getProperty("domains"));

        // getSettings answers the live object that setSettings kept, stamped with the version.
        defaults.put("debug", "true");
        Properties live = new Start().getSettings();
        assertSame(defaults, live);
        assertEquals("true", live.getProperty("debug"));
        assertEquals("1.3.3", live.getProperty("version"));
    }
}
