/*
 * Drives certificate fetching and auto-renewal for a plugin and supplies the static helpers the
 * fetchers rely on. Settings live in one static Properties object that all instances share; run
 * copies the caller's fetch options into it, checks any custom ACME host names, and hands a
 * shallow clone to a V01 or V02 fetcher. The helpers cover HTTPS certificate download,
 * replay-nonce lookup, the CA issuers URL, self-signed v1 certificates, chain attachment, RSA
 * key-pair files, and checking and saving a keystore through a GenericClient. Auto-update and
 * fetch both run under the static lock sync, so they never overlap.
 */
package LetsEncrypt;

import com.crushftp.client.Common;
import com.crushftp.client.File_S;
import com.crushftp.client.GenericClient;
import com.crushftp.client.URLConnection;
import com.crushftp.client.VRL;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509v1CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class Start{
	
    /**
     * RSA key size of generated key pairs
     */
    public static final int KEY_SIZE = 2048;

    /**
     * Milliseconds; getNonce uses it for both the connect and the read timeout.
     */
    public static final int TIMEOUT = 10000;
    /**
     * Static and shared by every instance. setSettings replaces the object outright, and the msg
     * methods read debug from it, so logging follows whichever settings were stored last.
     */
    static Properties data = new Properties();
    /**
     * Static lock, so auto-update and fetch calls from every instance of this class are serialised
     * against each other.
     */
    private static Object sync = new Object();
    /**
     * Stamped into data by setSettings, getSettings and each fetch, so stored settings always
     * report this class's version.
     */
    private static String version = "1.3.3";
    /**
     * Whole name 1 to 253 characters; each label is 1 to 63 letters, digits or hyphens, with no
     * hyphen at either end, followed by a dot or the end. "acme.example.org" matches, while
     * "-x.org", "a..b" and "bad_host" do not.
     */
    private static String host_name_regex = "^(?=.{1,253}$)((?!-)[A-Za-z0-9-]{1,63}(?<!-)(\\.|$))+$";

    /**
     * Only fills the shared data with development defaults such as staging true and
     * request_version V01; it starts no fetch.
     */
    public static void main(String[] args)  throws Exception{
	try {
	    data.put("domains", "");
	    data.put("key_pass", "password");
	    data.put("keystore_pass", "password");
	    data.put("keystore_path", "/Users/exampleuser/crushftp/cert_or_keys/domain.jks");
	    data.put("challenge_path", "/Users/exampleuser/workspace/CrushFTP8/CrushFTP Files/WebInterface/");
	    data.put("cacert_key", "changeit");

	    data.put("commonName", "");
	    data.put("organisationUnit", "organisationUnit");
	    data.put("locality", "");
	    data.put("state", "");
	    data.put("countryCode", "");
	    data.put("email", "");

	    data.put("validity", "365");
	    data.put("debug", "false");
	    data.put("enabled", "false");
	    data.put("staging", "true");
	    data.put("auto_update", "true");

	    data.put("auto_update_run_before_days", "14");
	    data.put("auto_update_run_check_days", "5");

	    data.put("challenge_type", "http-01");
	    data.put("challenge_http_port", "");
	    data.put("tls_alpn_https_port", "443");

	    data.put("request_version", "V01");

	    data.put("replicate", "false");

	    data.put("ignore_not_crushftp", "false");
	    data.put("ignore_all_checks", "false");
	    
	    data.put("acme_host", "acme-v02.api.letsencrypt.org");
	    data.put("acme_staging_host", "acme-staging-v02.api.letsencrypt.org");

	    data.put("version", version);
	}
	catch (Exception e) { msg(e); }
    }


    /**
     * Builds a new object on each call. Here staging is false, validity is empty, and
     * keystore_path_config is a nested empty Properties; run uses it only to fill in empty ACME
     * host names.
     */
    public Properties getDefaults() {
	Properties p = new Properties();
	p.put("domains", "");
	p.put("key_pass", "");
	p.put("keystore_pass", "");
	p.put("keystore_path", "");
	p.put("challenge_path", "");
	p.put("cacert_key", "");

	p.put("commonName", "");
	p.put("organisationUnit", "");
	p.put("locality", "");
	p.put("state", "");
	p.put("countryCode", "");
	p.put("email", "");

	p.put("validity", "");
	p.put("debug", "false");
	p.put("staging", "false");
	p.put("enabled", "false");
	p.put("auto_update", "false");
	p.put("delete_account_keys", "false");
	p.put("delete_domain_keys", "false");


	p.put("auto_update_run_before_days", "14");
	p.put("auto_update_run_check_days", "5");
	p.put("auto_update_info", "Last check: ");

	p.put("challenge_type", "http-01");
	p.put("challenge_http_port", "");
	p.put("tls_alpn_https_port", "443");

	p.put("request_version", "V01");

	p.put("plugin_instance", "");

	p.put("ignore_not_crushftp", "false");
	p.put("ignore_all_checks", "false");

	p.put("run_plugin_after_renew", "");


	Properties pp = new Properties();
	p.put("keystore_path_config", pp);

	p.put("replicate", "false");

	p.put("plugin_notes", "");

	p.put("acme_host", "acme-v02.api.letsencrypt.org");
	p.put("acme_staging_host", "acme-staging-v02.api.letsencrypt.org");

	p.put("version", version);

	return p;
    }
    
    /**
     * The caller's object itself becomes the shared data, so later changes through either
     * reference are seen by both; only domains is lowercased here.
     */
    public void setSettings(Properties p) throws Exception
    {
	data = p;
	
	data.put("domains", data.getProperty("domains", "").toLowerCase());

	data.put("version", version);
    }
    
    /**
     * Returns the live shared object rather than a copy, so edits made by the caller reach later
     * runs and the debug check in msg.
     */
    public Properties getSettings()
    {
	data.put("version", version);
	return data;
    }

    /**
     * Two independent branches: auto-update when action is update_server_status, then a fetch when
     * info has enabled set to true and action is fetch_certs. Results and errors are reported
     * through info; the return value is always null.
     */
    public Object run(Properties info) {
	try {
	    // Failures here and in configureBC below are only logged, so the run carries on either
	    // way.
	    if (!Thread.currentThread().getContextClassLoader().equals(Common.common_classLoader))
		Thread.currentThread().setContextClassLoader(Common.common_classLoader);
	}
	catch (Exception e) { msg(e); }
	
	try { Common.configureBC(); } catch (Exception e) {msg(e); } 

	//auto update on server status updates
	if (info.containsKey("plugin_pref") && info.containsKey("server_info") && info.containsKey("action") && info.getProperty("action", "").equals("update_server_status"))
	{
	    Properties server_info = (Properties)info.get("server_info");
	    Properties plugin_pref = (Properties)info.get("plugin_pref");
	    // Both flags are read from plugin_pref, not from info, so this branch ignores info's own
	    // enabled value.
	    if (plugin_pref.getProperty("enabled", "false").equals("true") && plugin_pref.getProperty("auto_update", "false").equals("true"))
	    {
		synchronized (sync) {
		    AutoUpdate.do_update(info, server_info, plugin_pref, this);
		}
	    }
	}
	
	
	
	if (info.getProperty("enabled", "false").equals("true"))
	{
	    String action = info.getProperty("action", "");

	    if (action.equals("fetch_certs"))
	    {
		try {
		    // Split on commas after one trim; spaces after commas stay in the names, and these
		    // names are not lowercased. Sorting fixes the order, so "b.com,a.com" becomes [a.com,
		    // b.com]. A missing domains key makes trim fail, which lands in the catch below.
		    String[] domains = info.getProperty("domains").trim().split(",");
		    Arrays.sort(domains);

		    // The shared settings are written and cloned under one lock, so a fetch running at
		    // the same time in another instance never sees them half written.
		    synchronized (sync) {
		    data.put("domains", info.getProperty("domains", "").toLowerCase());
		    data.put("key_pass", info.getProperty("key_pass", ""));
		    data.put("keystore_pass", info.getProperty("keystore_pass", ""));
		    
		    // Built from the crushftp.prefs system property with WebInterface/ appended, so any
		    // challenge_path in info is not used.
		    String challenge_path = System.getProperty("crushftp.prefs")+"WebInterface/";
		    
		    data.put("challenge_path", challenge_path);
		    data.put("cacert_key", info.getProperty("cacert_key", ""));

		    data.put("commonName", info.getProperty("commonName", ""));
		    data.put("organisationUnit", info.getProperty("organisationUnit", ""));
		    data.put("locality", info.getProperty("locality", ""));
		    data.put("state", info.getProperty("state", ""));
		    data.put("countryCode", info.getProperty("countryCode", ""));
		    data.put("email", info.getProperty("email", ""));

		    // These fallbacks differ from getDefaults: validity 365, staging true, and below
		    // request_version V02.
		    data.put("validity", info.getProperty("validity", "365"));
		    data.put("debug", info.getProperty("debug", "false"));
		    data.put("enabled", info.getProperty("enabled", "false"));
		    data.put("staging", info.getProperty("staging", "true"));

		    data.put("delete_account_keys", info.getProperty("delete_account_keys", "false"));
		    data.put("delete_domain_keys", info.getProperty("delete_domain_keys", "false"));

		    data.put("challenge_type", info.getProperty("challenge_type", "http-01"));
		    data.put("tls_alpn_https_port", info.getProperty("tls_alpn_https_port", "443"));

		    data.put("request_version", info.getProperty("request_version", "V02"));

		    data.put("plugin_instance", info.getProperty("plugin_instance", "").trim());

		    data.put("run_plugin_after_renew", info.getProperty("run_plugin_after_renew", "").trim());


		    
		    // Empty or missing hosts are filled into info itself, so the checks below always
		    // compare a real name.
		    if (info.getProperty("acme_host", "").equals(""))
			info.put("acme_host",getDefaults().getProperty("acme_host"));
		    
		    if (info.getProperty("acme_staging_host", "").equals(""))
			info.put("acme_staging_host",getDefaults().getProperty("acme_staging_host"));
		    
		    // check custom ACME host names
		    if (!info.getProperty("acme_host", "acme-v02.api.letsencrypt.org").trim().equals("acme-v02.api.letsencrypt.org")) {
			// Only a host that differs from the default is validated. The value is trimmed first,
			// so " acme.example.org " passes, while "bad_host" throws before any fetch starts.
			Pattern host_pattern = Pattern.compile(host_name_regex);
			if (!host_pattern.matcher(info.getProperty("acme_host", "acme-v02.api.letsencrypt.org").trim()).matches()) 
			{
				    throw new Exception("ERROR: Invalid host name for ACME: "+info.getProperty("acme_host", "acme-v02.api.letsencrypt.org").trim());
			}
		    }
		    // Stored trimmed, the same value that was checked above.
		    data.put("acme_host",info.getProperty("acme_host", "acme-v02.api.letsencrypt.org").trim());
		    
		    if (!info.getProperty("acme_staging_host", "acme-staging-v02.api.letsencrypt.org").trim().equals("acme-staging-v02.api.letsencrypt.org")) {
			Pattern host_pattern = Pattern.compile(host_name_regex);
			if ((!host_pattern.matcher(info.getProperty("acme_staging_host", "acme-staging-v02.api.letsencrypt.org").trim()).matches()))
			{
			    throw new Exception("ERROR: Invalid host name for ACME Staging: "+(info.getProperty("acme_staging_host", "acme-staging-v02.api.letsencrypt.org").trim()));
			}
		    }
		    data.put("acme_staging_host",info.getProperty("acme_staging_host", "acme-staging-v02.api.letsencrypt.org").trim());

		    // Without the key in info, replicate keeps whatever value data already held.
		    if (info.containsKey("replicate"))
			data.put("replicate", info.getProperty("replicate", "false"));

		    data.put("version", version);


		    // The fetch works on a shallow clone, so settings changed during a fetch do not reach
		    // it. A request_version other than V01 or V02 does nothing.
			// version check
			if (data.getProperty("request_version", "V02").equals("V01"))
			{
			    FetchCertV01 fetch_cert01V = new FetchCertV01((Properties)data.clone(), this);
			    fetch_cert01V.fetchCertificate(domains);
			}
			else if (data.getProperty("request_version", "V02").equals("V02"))
			{
			    FetchCertV02 fetch_cert02V = new FetchCertV02((Properties)data.clone(), this);
			    fetch_cert02V.fetchCertificate_V02(domains);
			}
		    }
		} catch (Exception e) { 
		    // The exception object itself is stored under ERROR. msg logs it only when debug is
		    // true.
		    msg(e);
		    info.put("ERROR", e); 
		}

		// Set even after ERROR was stored, so callers must check ERROR to tell whether the fetch
		// failed.
		info.put("STATUS", "Success");
	    }	    
	}	
	return null;
    }
    
    /**
     * Issues a GET with protocol HTTPS. On any 2xx status the body is parsed as one X.509
     * certificate. Otherwise the body is read and an exception is thrown whose text joins code,
     * message and body without spaces, e.g. "404Not Found" followed by the body.
     */
    public static X509Certificate downloadCertificate(String cert_uri) throws Exception
    {
        Properties config = new Properties();
        config.put("protocol", "HTTPS");
	config.put("version", "1.0");
        URLConnection urlc = URLConnection.openConnection(new VRL(cert_uri), config);
        urlc.setRequestMethod("GET");
        urlc.setRequestProperty("Accept-Charset", "utf-8");
        urlc.setDoOutput(false);
        int responseCode = urlc.getResponseCode();

        if (200 <= responseCode && responseCode <= 299) {
            msg("Download Certificate : "+responseCode+urlc.getResponseMessage());
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(urlc.getInputStream());
            urlc.disconnect();
	    return cert;
        }
        else {
	    String errorMsg = URLConnection.consumeResponse(urlc.getInputStream());
            urlc.disconnect();
	    throw new Exception(responseCode+urlc.getResponseMessage()+errorMsg);	    
        }
    }
    
    
    /**
     * A HEAD request whose only result is the Replay-Nonce header, trimmed. Reading the response
     * code and message first completes the exchange before the header is read.
     */
    public static String getNonce(String url) throws Exception
    {
	URLConnection urlc = URLConnection.openConnection(new VRL(url),new Properties());
	urlc.setConnectTimeout(Start.TIMEOUT);
	urlc.setReadTimeout(Start.TIMEOUT);
        urlc.setUseCaches(false);
	urlc.setRequestProperty("User-Agent", "acme4j");
        urlc.setRequestMethod("HEAD");
        urlc.setRequestProperty("Accept-Charset", "utf-8");
        urlc.setDoOutput(false);
        urlc.getResponseCode();
	urlc.getResponseMessage();
	String nonce = urlc.getHeaderField("Replay-Nonce");
	urlc.disconnect();
	// A response without Replay-Nonce leaves nonce null, so trim throws here.
	return nonce.trim();
    }
    
    /**
     * The alias must already hold a private key readable with key_pass. The entry is rewritten
     * with that same key and password, and its chain becomes the CA reply followed by the optional
     * intermediate.
     */
    public static void addReply(KeyStore jks, X509Certificate ca_reply, String private_alias, String key_pass, X509Certificate caIntermediateCertificate) throws Exception
    {
	 Vector trusted_certs_used = new Vector();
	 trusted_certs_used.addElement(ca_reply);
	 
	 if (caIntermediateCertificate != null)
             trusted_certs_used.addElement(caIntermediateCertificate);

	 X509Certificate[] certs = new X509Certificate[trusted_certs_used.size()];
	 for (int x = 0; x < trusted_certs_used.size(); x++)
	 {
	     certs[x] = (X509Certificate) trusted_certs_used.elementAt(x);
	 }
	 jks.setKeyEntry(private_alias, jks.getKey(private_alias, key_pass.toCharArray()), key_pass.toCharArray(), certs);
    }
    
    public static String getCACertificateURL(X509Certificate certificate) throws IOException {
	// getExtensionValue returns the extension wrapped in a DER OCTET STRING, so the octets are
	// unwrapped before being parsed as the AuthorityInformationAccess sequence.
	byte[] bOctets = ((ASN1OctetString) ASN1Primitive.fromByteArray(certificate.getExtensionValue(Extension.authorityInfoAccess.getId()))).getOctets();
        AuthorityInformationAccess access =
                AuthorityInformationAccess.getInstance(ASN1Sequence.fromByteArray(bOctets));
        // Returns the first caIssuers location as text, typically a URI. null comes back only when
        // the extension exists but holds no caIssuers entry.
        for (int x = 0; x < access.getAccessDescriptions().length; x++) {
            AccessDescription ad = access.getAccessDescriptions()[x];
            if (ad.getAccessMethod().equals(X509ObjectIdentifiers.id_ad_caIssuers)) {
        	return ad.getAccessLocation().getName().toString();
            }
        }
        return null;
    }
    
    
    /**
     * Issuer and subject are the same name, so the certificate is self-signed. The serial is the
     * current Unix time in seconds, so two certificates made in the same second share a serial.
     */
    public static X509Certificate generateCert(String sCommonName, String sOrganisationUnit, String sOrganisation, String sLocality, String sState, String sCountryCode, String sEmailAddress, int iValidity, PublicKey publicKey, PrivateKey privateKey, String sig_alg) throws Exception 
    {
	// Each value is quoted so a comma inside it is not read as a separator between attributes.
	String cn = "";
	cn += "OU=\""+sOrganisationUnit+"\"";
	cn += ", O=\""+sOrganisation+"\"";
	cn += ", L=\""+sLocality+"\"";
	cn += ", ST=\""+sState+"\"";
	cn += ", C=\""+sCountryCode+"\"";
	cn += ", EMAILADDRESS=\""+sEmailAddress+"\"";
	cn += ", CN=\""+sCommonName+"\"";
	X509v1CertificateBuilder certbuild = new X509v1CertificateBuilder(new X500Name(cn), //issuer
		new BigInteger(Long.toString(System.currentTimeMillis()/1000)), //sn
		new Date(), //start
		new Date((System.currentTimeMillis() + (iValidity * 24l * 60l * 60l *1000l))), //end
		new X500Name(cn),//subject
		new SubjectPublicKeyInfo(ASN1Sequence.getInstance(publicKey.getEncoded())));
	//sign cert
	return new JcaX509CertificateConverter().setProvider( "BC" ).getCertificate(certbuild.build(new JcaContentSignerBuilder(sig_alg).setProvider("BC").build(privateKey)));
    }
    
    
    /**
     * Uppercases the whole name and keeps the "CN=" prefix. "cn=Example.com, O=X" gives
     * "CN=EXAMPLE.COM". A name without CN= comes back whole, only uppercased.
     */
    public static String findCN(String name) 
    {
	name = name.toUpperCase();
	if (name.indexOf("CN=") < 0)
	    return name;
	
	name = name.substring(name.indexOf("CN="));
	if (name.indexOf(",") >=0)
	    name = name.substring(0, name.indexOf(","));
	return name.trim();
    }

    /**
     * Reads the stream to its end through Common.streamCopier and decodes the bytes with the
     * platform default charset.
     */
    public static String consumeResponse(InputStream in) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Common.streamCopier(in, baos, false, true, true);
        return new String(baos.toByteArray());
    }

    /**
     * Loads an RSA key pair from an X.509 encoded public key file and a PKCS#8 encoded private key file.
     *
     * @return Loaded key pair.
     * @throws Exception 
     */
    public static KeyPair loadKeyPair(File_S pubKey, File_S privKey) throws Exception 
    {
	// Each buffer is sized from the file length. The files must hold the formats writeKeyPair
	// writes: X.509 public key and PKCS#8 private key.
	FileInputStream fis = new FileInputStream(pubKey);
	byte[] encodedPublicKey = new byte[(int) pubKey.length()];
	fis.read(encodedPublicKey);
	fis.close();
	
	fis = new FileInputStream(privKey);
	byte[] encodedPrivateKey = new byte[(int)privKey.length()];
	fis.read(encodedPrivateKey);
	fis.close();
	
	// Generate KeyPair.
	KeyFactory keyFactory = KeyFactory.getInstance("RSA");
	X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedPublicKey);
	PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

	PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(encodedPrivateKey);
	PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);
	return new KeyPair(publicKey, privateKey);

    }

    /**
     * Writes KeyPair.
     *
     * @param keypair Key pair to write.
     * @param path    Directory prefix
     * @param name    File name without extension
     */
    public static void writeKeyPair(KeyPair keypair, String path, String name) throws IOException {
	try {

	    PrivateKey privateKey = keypair.getPrivate();
	    PublicKey publicKey = keypair.getPublic();

	    // Writes raw DER bytes. path is joined directly to name, so "keys/" plus "account" gives
	    // keys/account.pub and keys/account.key.
	    X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(publicKey.getEncoded());

	    FileOutputStream fos = new FileOutputStream( path +name+ ".pub" );
	    fos.write(x509EncodedKeySpec.getEncoded());
	    fos.close();

	    PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
	    fos = new FileOutputStream(path +name+ ".key");
	    fos.write(pkcs8EncodedKeySpec.getEncoded());
	    fos.close();
	} catch (Exception e) { msg(e); }
    }
    
    
    /**
     * Checks a keystore URL before any fetch: it must be non-empty, log in, name a file rather
     * than a folder, and have an existing parent. Client settings come from the URL's own config
     * when it has any, otherwise from a clone of settings.
     */
    public static void checkKeyStoreLocation(String path, Properties settings) throws Exception
    {
	if (path.equals("")) {
	    throw new Exception("Error: Missing Keystore location! Configure the keystore and save the plugin settings.");
	}

	VRL vrl = new VRL(path);
	GenericClient c = null;
	Vector logqueue = new Vector();

	try {
	    c = Common.getClient(Common.getBaseUrl(vrl.toString()), "CrushTask7", logqueue);
	    if (vrl.getConfig().size() > 0) {
		c.setConfigObj(vrl.getConfig());
	    }
	    else {
		c.setConfigObj((Properties)Common.CLONE(settings));
	    }
	    // A password made only of asterisks, such as "****", is treated as a masked placeholder
	    // and rejected before login.
	    if (vrl.getPassword().matches("\\*+"))
		throw new Exception("Error: Invalid password! The password is masked and does not contain any actual characters. URL: "+vrl.safe());
	    c.login(vrl.getUsername(), vrl.getPassword(), "");
	    String upload_path = vrl.getPath();

	    if (upload_path.endsWith("/")) {
		throw new Exception("Error: Invalid key store location! Provide the keystore file name!");
	    }
	    // all_but_last gives the parent folder; a null stat means it does not exist.
	    if (c.stat(Common.all_but_last(upload_path)) == null)
		throw new Exception("Error: Invalid key store location! The given location does not exist! URL: "+ vrl.safe());
	}
	catch (Exception e)
	{
	    try {
		// Drains the client's log queue into msg so the client's messages are logged before the
		// exception is rethrown.
		while (logqueue.size() > 0)
		{
		    String log = logqueue.remove(0).toString();
		    msg("Client log :" + log);
		}
	    } catch (Exception ee) { msg(ee); }
	    msg(e);
	    throw e;
	}
	finally
	{
	    if (c != null)
		c.close();
	}
    }
    
    /**
     * Follows the same connection and password steps as checkKeyStoreLocation, then writes the
     * keystore, protected by pass, into the upload stream.
     */
    public static void saveKeyStore(KeyStore jks, String pass, String path, Properties con_settings) throws Exception
    {
	OutputStream os = null;
        GenericClient c = null;
	Vector logqueue = new Vector();
        
	
        try {
	    
	    if (path.equals("")) {
		throw new Exception("Error: Missing Keystore location! Configure the keystore and save the plugin settings.");
	    }

	    VRL vrl = new VRL(path);
	    c = Common.getClient(Common.getBaseUrl(vrl.toString()), "CrushTask7", logqueue);
	    if (vrl.getConfig().size() > 0) {
		c.setConfigObj(vrl.getConfig());
	    }
	    else {
		c.setConfigObj((Properties)Common.CLONE(con_settings));
	    }
	    
	    if (vrl.getPassword().matches("\\*+"))
		throw new Exception("Error: Invalid password! The password is masked and does not contain any actual characters. URL: "+vrl.safe());
	    c.login(vrl.getUsername(), vrl.getPassword(), "");
	    os = c.upload(vrl.getPath(), 0, true, true);
	    jks.store(os, pass.toCharArray());
        }
        catch (Exception e)
	{
	    try {
		while (logqueue.size() > 0)
		{
		    String log = logqueue.remove(0).toString();
		    msg("Client log :" + log);
		}
	    } catch (Exception ee) { msg(ee); }
	    msg(e);
	    throw e;
	}
	finally
	{
	    // The stream is closed before the client. A failure closing the stream is rethrown, but
	    // the inner finally still closes the client.
	    if (os != null)
		try {
		    os.close();
		}catch (Exception ee) { msg(ee); throw ee; }
		finally
		{
		    if (c!= null)
			try {
			    c.close();
			}catch (Exception ee) { msg(ee); }		    
		}
	    else if (c != null)
		try {
		    c.close();
		}catch (Exception ee) { msg(ee); }
	}
    }
    

	
    public static void msg(String s)
    {
	// Logging is gated on the shared data's debug flag, so the last settings stored decide it for
	// every instance.
	if (data.getProperty("debug", "false").equals("true"))
	{
	    Common.log("SERVER", 0, "LetsEncrypt:"+s);
	}
    }
    public static void msg(Exception e)
    {
	if (data.getProperty("debug", "false").equals("true"))
	{
	    Common.log("SERVER", 0, e);
	}	
    }
    public static void msg(Throwable e)
    {
	if (data.getProperty("debug", "false").equals("true"))
	{
	    Common.log("SERVER", 0, e);
	}	
    }
}
