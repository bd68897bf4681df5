/*
 * Stand-in for the host server's SSLKeyManager: answers when the certificate in a keystore ends.
 */
package crushftp.handlers;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import com.crushftp.client.Common;
import com.crushftp.client.VRL;

public class SSLKeyManager {

    public SSLKeyManager() {
    }

    /** The end date of the certificate under the first domain's alias, or null. */
    public Date getExpireDateOfCert(String domains, String keystorePath, String keystorePass, Properties config) throws Exception {
        KeyStore jks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(new VRL(keystorePath).getPath())) {
            jks.load(in, Common.encryptDecrypt(keystorePass, false).toCharArray());
        }
        X509Certificate cert = (X509Certificate) jks.getCertificate(domains.split(",")[0].trim().toLowerCase());
        return cert == null ? null : cert.getNotAfter();
    }
}
