/*
 * Obtains a certificate from an ACME CA for a set of domains and saves it, together with the
 * domain key, in a Java keystore. fetchCertificate drives the whole run. It loads or creates the
 * account key pair and registers and accepts the terms when no account meta file exists. It then
 * runs new_authorization and challenge for each domain, builds one CSR naming every domain, sends
 * it through requestCertificate and stores the result. The shared Properties object holds both the
 * settings (paths, passwords, flags) and the state passed between steps, such as the challenge
 * token and URI, the account location and the terms link, so the calls must run in that order.
 * Each CA request is a JWS signed with the account private key, carrying a fresh nonce and the
 * account public key as a jwk header.
 */
package LetsEncrypt;

import com.crushftp.client.Common;
import com.crushftp.client.File_S;
import com.crushftp.client.URLConnection;
import com.crushftp.client.VRL;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.TreeMap;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.X509CertParser;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.jose4j.base64url.Base64Url;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.JoseException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class FetchCertV01 {

	/**
	 * The URL to the Let's Encrypt CA.
	 */
	public static final String V01 = "https://acme-v01.api.letsencrypt.org/";
	/**
	 * Directory root used instead of V01 when the staging property is exactly "true"; both
	 * constants end in a slash because paths such as acme/new-reg are appended directly.
	 */
	public static final String STAGING = "https://acme-staging.api.letsencrypt.org/";
	/**
	 * Settings and working state shared by every method: methods read settings from it and also
	 * write values (challenge_token, challenge_uri, new-reg_location, terms-of-service, nonce)
	 * that later steps read back, so one instance carries state across a whole fetchCertificate
	 * run.
	 */
	private Properties data = null;
	private Start parent = null;

	public FetchCertV01(Properties data, Start parent) {
		this.data = data;
		this.parent = parent;
	}

	/**
	 * Generates a certificate for the given domains. Also takes care for the registration process.
	 * 
	 * @param s_domains
	 *            The domains to get a certificate for.
	 */

	public void fetchCertificate(String s_domains[]) throws Exception {

		// Registers the BouncyCastle provider used by the CSR signer and certificate parser;
		// Security.addProvider returns -1 without change when the provider is already installed,
		// so repeating this on every run is harmless.
		Security.addProvider(new BouncyCastleProvider());
		KeyPair userKeyPair = null;
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		boolean account_exists = false;

		// Reusing an account needs both key files; if either is missing a fresh pair is generated
		// and account_exists stays false, so registration runs.
		if (new File_S(data.getProperty("challenge_path", "") + "account.key").exists() && new File_S(data.getProperty("challenge_path", "") + "account.pub").exists()) {
			// Any value other than "false" discards the old account: the keys and the meta file
			// are deleted and a new pair is made, which also forces a new registration.
			if (data.getProperty("delete_account_keys", "false").equals("false")) {
				userKeyPair = Start.loadKeyPair(new File_S(data.getProperty("challenge_path", "") + "account.pub"), new File_S(data.getProperty("challenge_path", "") + "account.key"));
				// The account counts as registered only when the meta file written by
				// newRegistration sits next to the kept keys.
				account_exists = new File_S(data.getProperty("challenge_path", "") + "account_mata_info.XML").exists();
			} else {
				if (new File_S(data.getProperty("challenge_path", "") + "account.pub").exists())
					new File_S(data.getProperty("challenge_path", "") + "account.pub").delete();
				if (new File_S(data.getProperty("challenge_path", "") + "account.key").exists())
					new File_S(data.getProperty("challenge_path", "") + "account.key").delete();
				if (new File_S(data.getProperty("challenge_path", "") + "account_mata_info.XML").exists())
					new File_S(data.getProperty("challenge_path", "") + "account_mata_info.XML").delete();
				keyGen.initialize(Start.KEY_SIZE, SecureRandom.getInstance("SHA1PRNG"));
				userKeyPair = keyGen.generateKeyPair();
				Start.writeKeyPair(userKeyPair, data.getProperty("challenge_path", ""), "account");
			}
		} else {
			keyGen.initialize(Start.KEY_SIZE, SecureRandom.getInstance("SHA1PRNG"));
			userKeyPair = keyGen.generateKeyPair();
			Start.writeKeyPair(userKeyPair, data.getProperty("challenge_path", ""), "account");
		}
		// Registration and agreement failures are only logged; the run goes on to authorization
		// with whatever state data holds.
		if (!account_exists) {
			try {
				newRegistration(userKeyPair);
				accept_agreement(userKeyPair);
			} catch (Exception e) {
				Start.msg(e);
			}
		}

		// Each domain is authorized and challenged in turn; a failure for one domain is logged and
		// the loop moves on, so the CSR below still lists every domain even if some were not
		// validated.
		for (int x = 0; x < s_domains.length; x++) {
			try {
				// new_authorization stores the http-01 token and URI in data, and challenge reads
				// them back, so these two calls must stay paired and in this order.
				new_authorization(s_domains[x].trim(), userKeyPair);
				challenge(userKeyPair);
				try {
					// The token file is only needed while the CA validates, so it is removed after
					// each domain; getChallengeFilePath throws if the token resolves outside
					// challenge_path, and that is logged here.
					String challenge_file = getChallengeFilePath();
					if (new File_S(challenge_file).exists())
						new File_S(challenge_file).delete();
				} catch (Exception e) {
					Start.msg(e);
				}
			} catch (Exception ex) {
				Start.msg("Domain : " + s_domains[x] + " failed on authorization and challeange.");
				Start.msg(ex);
			}
		}

		// generate certificates

		KeyPairGenerator keyGen2 = KeyPairGenerator.getInstance("RSA");
		// initializing the keyGen
		keyGen2.initialize(Start.KEY_SIZE, SecureRandom.getInstance("SHA1PRNG"));
		KeyPair domainKeyPair = null;
		// Same keep-or-replace rule as for the account keys, driven by delete_domain_keys instead;
		// both the .key and .pub files must exist for the pair to be reused.
		if (new File_S(data.getProperty("challenge_path", "") + "domain.key").exists() && new File_S(data.getProperty("challenge_path", "") + "domain.pub").exists()) {
			// The domain key pair is kept unless delete_domain_keys is set.
			if (data.getProperty("delete_domain_keys", "false").equals("false")) {
				domainKeyPair = Start.loadKeyPair(new File_S(data.getProperty("challenge_path", "") + "domain.pub"), new File_S(data.getProperty("challenge_path", "") + "domain.key"));
			} else {
				new File_S(data.getProperty("challenge_path", "") + "domain.key").delete();
				new File_S(data.getProperty("challenge_path", "") + "domain.pub").delete();
				domainKeyPair = keyGen.generateKeyPair();
				Start.writeKeyPair(domainKeyPair, data.getProperty("challenge_path", ""), "domain");
			}
		} else {
			domainKeyPair = keyGen.generateKeyPair();
			Start.writeKeyPair(domainKeyPair, data.getProperty("challenge_path", ""), "domain");
		}

		// updating certificates

		GeneralName[] gns = new GeneralName[s_domains.length];
		// One certificate per domain, generated locally with the domain key. Each alias gets its
		// own certificate as its first chain.
		Certificate[] certChain = new Certificate[s_domains.length];

		// Every domain gets a SAN entry and a locally built certificate from the same domain key
		// pair; validity must parse as an int, so a missing or non-numeric property throws
		// NumberFormatException here, before any CSR is sent.
		for (int x = 0; x < s_domains.length; x++) {
			gns[x] = new GeneralName(GeneralName.dNSName, s_domains[x].trim());
			certChain[x] = Start.generateCert(s_domains[x].trim(), data.getProperty("commonName", ""), data.getProperty("organisationUnit", ""), data.getProperty("locality", ""), data.getProperty("state", ""),
					data.getProperty("countryCode", ""), data.getProperty("email", ""), Integer.parseInt(data.getProperty("validity", "")), domainKeyPair.getPublic(), domainKeyPair.getPrivate(), "SHA1WITHRSA");
		}

		GeneralNames subjectAltName = new GeneralNames(gns);

		// The subject is built empty, so the domains reach the CA only through the
		// subjectAlternativeName extension added below.
		PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(new X500NameBuilder(X500Name.getDefaultStyle()).build(), domainKeyPair.getPublic());

		ExtensionsGenerator extensionsGenerator = new ExtensionsGenerator();
		extensionsGenerator.addExtension(Extension.subjectAlternativeName, false, subjectAltName);
		// The SAN extension is added as a non-critical extensionRequest attribute, the PKCS#10 way
		// to ask for extensions.
		p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensionsGenerator.generate());

		JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder("SHA256withRSA");
		ContentSigner signer = csBuilder.build(domainKeyPair.getPrivate());
		PKCS10CertificationRequest csr = p10Builder.build(signer);
		// The CSR is signed with the domain private key, while requestCertificate wraps it in a
		// JWS signed with the account key; the value returned is the Location header of the CA
		// response.
		String cert_uri = requestCertificate(userKeyPair, csr);

		X509Certificate cert = Start.downloadCertificate(cert_uri);

		// get the CA cert

		String caIntermediateCertificateURL = Start.getCACertificateURL(cert);
		X509Certificate caIntermediateCertificate = null;
		// If the issued certificate yields no CA URL, or fetching or parsing it fails,
		// caIntermediateCertificate stays null and is still passed to Start.addReply below.
		if (caIntermediateCertificateURL != null)
			try (InputStream is = new URL(caIntermediateCertificateURL).openStream()) {
				X509CertParser certParser = new X509CertParser();
				certParser.engineInit(is);
				caIntermediateCertificate = (X509Certificate) certParser.engineRead();
			} catch (Exception e) {
				Start.msg(e);
			}
		else
			Start.msg("Could not found intermidiate cert url!");

		KeyStore jks = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with a null stream creates an empty keystore; without this call setKeyEntry
		// would throw because the keystore is not initialized.
		jks.load(null, null);
		// The stored key_pass is passed through Common.encryptDecrypt with false before use, and
		// the same value protects every entry.
		String key_pass = Common.encryptDecrypt(data.getProperty("key_pass", ""), false);
		// One alias per trimmed domain name, each holding the same private key with that domain's
		// local certificate as its chain; Start.addReply then gets the CA-issued certificate and
		// the intermediate for that alias.
		for (int x = 0; x < s_domains.length; x++) {
			jks.setKeyEntry(s_domains[x].trim(), domainKeyPair.getPrivate(), key_pass.toCharArray(), new Certificate[]{certChain[x]});
			Start.addReply(jks, cert, s_domains[x].trim(), key_pass, caIntermediateCertificate);
		}

		String keystore_pass = Common.encryptDecrypt(data.getProperty("keystore_pass", ""), false);
		// The file at keystore_path is overwritten; try-with-resources closes the stream even when
		// store throws.
		try (FileOutputStream keystore_out = new FileOutputStream(new File_S(data.getProperty("keystore_path", "")))) {
			jks.store(keystore_out, keystore_pass.toCharArray());
		}
	}

	/**
	 * Requests a certificate with the given CSR.
	 * 
	 * @param userKeyPair
	 *            The account key pair used to sign the request.
	 * @param csr
	 *            The CSR to send to the CA.
	 * @throws IOException
	 * @throws MalformedURLException
	 * @throws URISyntaxException
	 * @throws ProtocolException
	 * @throws Exception
	 * @throws JoseException
	 * @throws UnsupportedEncodingException
	 */

	private String requestCertificate(KeyPair userKeyPair, final PKCS10CertificationRequest csr) throws IOException, MalformedURLException, URISyntaxException, ProtocolException, Exception, JoseException,
			UnsupportedEncodingException {

		// Filled from the Location header of a 2xx response; any other status throws with the
		// code, message and body instead of returning.
		String cert_uri = "";

		Properties config = new Properties();
		URLConnection urlc = URLConnection.openConnection(new VRL(getBaseUrl() + "acme/new-cert"), config);
		urlc.setConnectTimeout(Start.TIMEOUT);
		urlc.setReadTimeout(Start.TIMEOUT);
		urlc.setUseCaches(false);

		urlc.setRequestProperty("User-Agent", "acme4j");
		urlc.setRequestMethod("POST");
		urlc.setRequestProperty("Accept", "application/json");
		urlc.setRequestProperty("Accept-Charset", "utf-8");
		urlc.setRequestProperty("Content-Type", "application/jose+json");
		urlc.setDoOutput(true);

		JSONObject claim = new JSONObject();

		claim.put("resource", "new-cert");
		// The DER bytes of the CSR travel base64url encoded inside the JSON claim.
		claim.put("csr", Base64Url.encode(csr.getEncoded()));

		// add signature

		JsonWebSignature jws = new JsonWebSignature();
		jws.setPayload(claim.toString());
		// A fresh nonce is fetched for this exact endpoint just before signing, so each signed
		// request carries its own nonce.
		jws.getHeaders().setObjectHeaderValue("nonce", Start.getNonce(getBaseUrl() + "acme/new-cert"));
		// Embedding the account public key as jwk lets the CA tie the request to the account key
		// that signed it.
		jws.getHeaders().setJwkHeaderValue("jwk", PublicJsonWebKey.Factory.newPublicJwk(userKeyPair.getPublic()));
		jws.setAlgorithmHeaderValue("RS256");
		jws.setKey(userKeyPair.getPrivate());

		// The compact form is the three base64url parts joined by dots, and it makes up the whole
		// request body.
		byte[] outputData = jws.getCompactSerialization().getBytes("utf-8");
		urlc.setLength(outputData.length);

		OutputStream out = urlc.getOutputStream();
		out.write(outputData);
		out.close();

		// Get response

		int responseCode = urlc.getResponseCode();
		// Any 2xx counts as success; for other codes the body is read as the error text and thrown
		// together with the status line.
		if (responseCode >= 200 && responseCode <= 299) {
			Start.msg("Request Certificate : " + responseCode + urlc.getResponseMessage());
			cert_uri = urlc.getHeaderField("Location");
			urlc.disconnect();
		} else {
			String errorMsg = URLConnection.consumeResponse(urlc.getInputStream());
			urlc.disconnect();
			throw new Exception(responseCode + urlc.getResponseMessage() + errorMsg);
		}
		return cert_uri;
	}

	/* challenge process */

	private void challenge(KeyPair userKeyPair) throws Exception {

		// new_authorization must already have run for this domain, since both the token and the
		// challenge URI are read from data.
		JsonWebKey jwk = JsonWebKey.Factory.newJwk(userKeyPair.getPublic());

		// key authorization: token + "." + thumbprint of the account key
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		// The public JWK parameters go into a TreeMap so the keys come out sorted (e, kty, n for
		// RSA) and are serialized by JSONValue without spaces; any other order or spacing would
		// give a different digest and a different key authorization.
		md.update(JSONValue.toJSONString(new TreeMap(jwk.toParams(JsonWebKey.OutputControlLevel.PUBLIC_ONLY))).getBytes("UTF-8"));
		// getChallengeFilePath runs before any write, so a token that fails its check throws here
		// and no file is created.
		RandomAccessFile raf = new RandomAccessFile(getChallengeFilePath(), "rw");
		// Mode rw keeps existing content, so the file is truncated first; otherwise a longer
		// earlier content would leave trailing bytes after the new text.
		raf.setLength(0L);
		// The content is the token, a dot and the base64url SHA-256 digest; for token abc the file
		// holds abc. followed by the encoded digest.
		raf.write((data.getProperty("challenge_token") + "." + Base64Url.encode(md.digest())).getBytes());
		raf.close();

		Properties config = new Properties();
		// This POST tells the CA the response is in place; it goes to the challenge URI taken from
		// the authorization.
		URLConnection urlc = URLConnection.openConnection(new VRL(data.getProperty("challenge_uri")), config);
		urlc.setConnectTimeout(Start.TIMEOUT);
		urlc.setReadTimeout(Start.TIMEOUT);
		urlc.setUseCaches(false);

		urlc.setRequestProperty("User-Agent", "acme4j");
		urlc.setRequestMethod("POST");
		urlc.setRequestProperty("Accept", "application/json");
		urlc.setRequestProperty("Accept-Charset", "utf-8");
		urlc.setRequestProperty("Content-Type", "application/jose+json");
		urlc.setDoOutput(true);

		JSONObject claim = new JSONObject();

		// The claim holds only the resource name; the key authorization exists only in the file
		// written above.
		claim.put("resource", "challenge");

		// add signature

		JsonWebSignature jws = new JsonWebSignature();
		jws.setPayload(claim.toString());

		jws.getHeaders().setObjectHeaderValue("nonce", Start.getNonce(data.getProperty("challenge_uri")));
		jws.getHeaders().setJwkHeaderValue("jwk", PublicJsonWebKey.Factory.newPublicJwk(userKeyPair.getPublic()));

		jws.setAlgorithmHeaderValue("RS256");
		jws.setKey(userKeyPair.getPrivate());

		byte[] outputData = jws.getCompactSerialization().getBytes("utf-8");
		urlc.setLength(outputData.length);
		OutputStream out = urlc.getOutputStream();
		out.write(outputData);
		out.close();

		// Get response

		int responseCode = urlc.getResponseCode();
		if (responseCode >= 200 && responseCode <= 299) {
			Start.msg("Challenge : " + responseCode + urlc.getResponseMessage());
			URLConnection.consumeResponse(urlc.getInputStream());
			urlc.disconnect();
		} else {
			String errorMsg = URLConnection.consumeResponse(urlc.getInputStream());
			urlc.disconnect();
			throw new Exception(responseCode + urlc.getResponseMessage() + errorMsg);
		}

		// check for challenge status

		int attempts = 0;
		// Polls every 3 seconds, at most 10 times (about 30 seconds in all); the loop stops early
		// when the challenge JSON reports status valid, and otherwise ends after the tenth poll
		// without raising an error.
		while (data.getProperty("challenge_status", "").equals("") && attempts < 10) {
			Thread.sleep(3000);
			attempts++;
			config = new Properties();
			urlc = URLConnection.openConnection(new VRL(data.getProperty("challenge_uri")), config);
			urlc.setConnectTimeout(Start.TIMEOUT);
			urlc.setReadTimeout(Start.TIMEOUT);
			urlc.setUseCaches(false);

			urlc.setRequestProperty("User-Agent", "acme4j");
			// Status checks are plain GETs, so no nonce or JWS is built for them.
			urlc.setRequestMethod("GET");
			urlc.setRequestProperty("Accept-Charset", "utf-8");
			urlc.setDoOutput(false);

			responseCode = urlc.getResponseCode();
			// A non-2xx reply during polling throws out of challenge, and fetchCertificate logs it
			// as a failure for this domain.
			if (responseCode >= 200 && responseCode <= 299) {
			} else {
				String errorMsg = URLConnection.consumeResponse(urlc.getInputStream());
				urlc.disconnect();
				throw new Exception(responseCode + urlc.getResponseMessage() + errorMsg);
			}

			Start.msg("Challenge validation : " + responseCode + urlc.getResponseMessage());
			String challenge_result = URLConnection.consumeResponse(urlc.getInputStream());
			JSONObject jo = (JSONObject) JSONValue.parse(challenge_result);
			urlc.disconnect();

			if (jo.get("status").equals("valid")) {
				break;
			}
		}

	}

	/* new authorization */

	private void new_authorization(String domain, KeyPair userKeyPair) throws IOException, MalformedURLException, URISyntaxException, ProtocolException, JoseException, Exception,
			UnsupportedEncodingException {

		Properties config = new Properties();
		URLConnection urlc = URLConnection.openConnection(new VRL(getBaseUrl() + "acme/new-authz"), config);
		urlc.setConnectTimeout(Start.TIMEOUT);
		urlc.setReadTimeout(Start.TIMEOUT);
		urlc.setUseCaches(false);

		urlc.setRequestProperty("User-Agent", "acme4j");
		urlc.setRequestMethod("POST");
		urlc.setRequestProperty("Accept", "application/json");
		urlc.setRequestProperty("Accept-Charset", "utf-8");
		urlc.setRequestProperty("Content-Type", "application/jose+json");
		urlc.setDoOutput(true);

		JSONObject claim = new JSONObject();

		// When terms-of-service is not yet in data, as on a run that skipped registration, it is
		// reloaded from the meta file written by newRegistration.
		if (data.getProperty("terms-of-service") == null && new File_S(data.getProperty("challenge_path", "") + "account_mata_info.XML").exists()) {
			Properties meta_info = (Properties) Common.readXMLObject(data.getProperty("challenge_path", "") + "account_mata_info.XML");
			data.put("terms-of-service", meta_info.getProperty("terms-of-service", ""));
		}
		// The stored value is a raw Link header, and the text between its first character and the
		// first '>' is taken, e.g. <T>;rel="terms-of-service" gives T; a null value or one without
		// '>' throws here.
		claim.put("agreement", data.getProperty("terms-of-service").substring(1, data.getProperty("terms-of-service").indexOf(">")));
		JSONObject identifier = new JSONObject();
		identifier.put("type", "dns");
		identifier.put("value", domain);

		claim.put("identifier", identifier);

		claim.put("resource", "new-authz");

		PublicJsonWebKey jwk = PublicJsonWebKey.Factory.newPublicJwk(userKeyPair.getPublic());
		// add signature

		JsonWebSignature jws = new JsonWebSignature();
		jws.setPayload(claim.toString());
		jws.getHeaders().setObjectHeaderValue("nonce", Start.getNonce(getBaseUrl() + "acme/new-authz"));
		jws.getHeaders().setJwkHeaderValue("jwk", jwk);

		jws.setAlgorithmHeaderValue("RS256");
		jws.setKey(userKeyPair.getPrivate());

		byte[] outputData = jws.getCompactSerialization().getBytes("utf-8");
		OutputStream out = urlc.getOutputStream();
		out.write(outputData);
		out.close();

		// Get response

		int responseCode = urlc.getResponseCode();
		// On success the connection stays open so the response body can be read below.
		if (responseCode >= 200 && responseCode <= 299) {
			Start.msg("New Authorization : " + responseCode + urlc.getResponseMessage());
		} else {
			String errorMsg = URLConnection.consumeResponse(urlc.getInputStream());
			urlc.disconnect();
			throw new Exception(responseCode + urlc.getResponseMessage() + errorMsg);
		}

		// Parsing of the response

		String result = URLConnection.consumeResponse(urlc.getInputStream());
		urlc.disconnect();

		// Only http-01 challenges are used; if several are listed the last one wins, and if none
		// is listed challenge_token and challenge_uri keep their earlier values.
		Object obj = ((JSONObject) JSONValue.parse(result)).get("challenges");
		if (obj instanceof JSONArray) {
			JSONArray ja = (JSONArray) obj;
			for (int x = 0; x < ja.size(); x++) {
				Object obj2 = ja.get(x);
				if (obj2 instanceof JSONObject) {
					JSONObject jo = (JSONObject) obj2;
					if (jo.get("type").equals("http-01")) {
						data.put("challenge_token", jo.get("token"));
						data.put("challenge_uri", jo.get("uri"));
					}
				}
			}
		}
	}

	/* accepting agreement */

	private void accept_agreement(KeyPair userKeyPair) throws Exception {

		Properties config = new Properties();
		// Posts to the account URL saved by newRegistration, so newRegistration must have
		// succeeded earlier in the same run.
		URLConnection urlc = URLConnection.openConnection(new VRL(data.getProperty("new-reg_location")), config);
		urlc.setConnectTimeout(Start.TIMEOUT);
		urlc.setReadTimeout(Start.TIMEOUT);
		urlc.setUseCaches(false);

		// Telling the CA that we are happy with the agreement
		urlc.setRequestProperty("User-Agent", "acme4j");
		urlc.setRequestMethod("POST");
		urlc.setDoInput(true);
		urlc.setDoOutput(true);
		urlc.setUseCaches(false);
		urlc.setRequestProperty("Accept", "application/json");
		urlc.setRequestProperty("Accept-Charset", "utf-8");
		urlc.setRequestProperty("Content-Type", "application/jose+json");

		PublicJsonWebKey jwk = PublicJsonWebKey.Factory.newPublicJwk(userKeyPair.getPublic());

		JsonWebSignature jws = new JsonWebSignature();
		JSONObject claim = new JSONObject();
		// Same Link parsing as in new_authorization, here applied to the terms link returned by
		// the registration.
		claim.put("agreement", data.getProperty("terms-of-service").substring(1, data.getProperty("terms-of-service").indexOf(">")));
		claim.put("resource", "reg");

		jws.setPayload(claim.toString());
		jws.getHeaders().setObjectHeaderValue("nonce", Start.getNonce(data.getProperty("new-reg_location")));
		jws.getHeaders().setJwkHeaderValue("jwk", jwk);
		jws.setAlgorithmHeaderValue("RS256");
		jws.setKey(userKeyPair.getPrivate());

		byte[] outputData = jws.getCompactSerialization().getBytes("utf-8");

		OutputStream out = urlc.getOutputStream();

		out.write(outputData);
		out.close();

		// Get response

		int responseCode = urlc.getResponseCode();
		if (responseCode >= 200 && responseCode <= 299) {
			Start.msg("Accept Agreement : " + responseCode + urlc.getResponseMessage());
			// The raw Link header of this response replaces terms-of-service, so the next
			// substring call parses this new value.
			data.put("terms-of-service", urlc.getHeaderField("Link"));
			data.put("nonce", urlc.getHeaderField("Replay-Nonce"));
			urlc.disconnect();
		} else {
			String errorMsg = URLConnection.consumeResponse(urlc.getInputStream());
			urlc.disconnect();
			throw new Exception(responseCode + urlc.getResponseMessage() + errorMsg);
		}
	}

	/*
	 * Registration process
	 */

	private void newRegistration(KeyPair userKeyPair) throws Exception {

		// The resource name serves as both the last URL path segment and the claim value.
		String reg = "new-reg";

		Properties config = new Properties();
		URLConnection urlc = URLConnection.openConnection(new VRL(getBaseUrl() + "acme/" + reg), config);
		urlc.setConnectTimeout(Start.TIMEOUT);
		urlc.setReadTimeout(Start.TIMEOUT);
		urlc.setUseCaches(false);

		urlc.setRequestProperty("User-Agent", "acme4j");
		urlc.setRequestMethod("POST");
		urlc.setRequestProperty("Accept", "application/json");
		urlc.setRequestProperty("Accept-Charset", "utf-8");
		urlc.setRequestProperty("Content-Type", "application/jose+json");
		urlc.setDoOutput(true);

		PublicJsonWebKey jwk = PublicJsonWebKey.Factory.newPublicJwk(userKeyPair.getPublic());
		// add signature

		JsonWebSignature jws = new JsonWebSignature();
		JSONObject claim = new JSONObject();
		claim.put("resource", reg);
		jws.setPayload(claim.toString());
		jws.getHeaders().setObjectHeaderValue("nonce", Start.getNonce(getBaseUrl() + "acme/" + reg));
		jws.getHeaders().setJwkHeaderValue("jwk", jwk);

		jws.setAlgorithmHeaderValue("RS256");
		jws.setKey(userKeyPair.getPrivate());

		byte[] outputData = jws.getCompactSerialization().getBytes("utf-8");
		urlc.setLength(outputData.length);
		OutputStream out = urlc.getOutputStream();
		out.write(outputData);
		out.close();

		// Get response

		int responseCode = urlc.getResponseCode();
		if (responseCode >= 200 && responseCode <= 299) {
			Start.msg("New Registration : " + responseCode + urlc.getResponseMessage());
			// Location is the account URL that accept_agreement posts to, and the Link header the
			// terms it agrees to. Writing both to the meta file makes later runs treat the account
			// as existing.
			data.put("new-reg_location", urlc.getHeaderField("Location"));
			data.put("terms-of-service", urlc.getHeaderField("Link"));
			data.put("nonce", urlc.getHeaderField("Replay-Nonce"));
			urlc.disconnect();

			Properties meta_info = new Properties();
			meta_info.put("new-reg_location", data.getProperty("new-reg_location"));
			meta_info.put("terms-of-service", data.getProperty("terms-of-service"));
			Common.writeXMLObject(data.getProperty("challenge_path", "") + "account_mata_info.XML", meta_info, "meta_info");
		} else {
			String errorMsg = URLConnection.consumeResponse(urlc.getInputStream());
			urlc.disconnect();
			throw new Exception(responseCode + urlc.getResponseMessage() + errorMsg);
		}
	}

	/* path of the challenge token file, which must sit directly in the challenge folder */

	private String getChallengeFilePath() throws IOException {
		// challenge_path is joined to the token without adding a separator, so it is expected to
		// end with one. Both sides are canonicalized and the token file's parent must equal the
		// folder itself: with /web/ and token abc the parent is /web and the path is accepted,
		// while a token such as ../abc puts the parent at / and throws IOException.
		String path = data.getProperty("challenge_path", "") + data.getProperty("challenge_token");
		java.io.File dir = new java.io.File(data.getProperty("challenge_path", "") + ".").getCanonicalFile();
		java.io.File parentDir = new java.io.File(path).getCanonicalFile().getParentFile();
		if (parentDir == null || !parentDir.equals(dir)) {
			throw new IOException("Invalid challenge token : " + data.getProperty("challenge_token"));
		}
		return path;
	}

	/* get base url */

	private String getBaseUrl() {
		// Only the exact string "true" selects staging; any other value, including a missing
		// property, uses V01.
		if (data.getProperty("staging", "false").equals("true")) {
			return FetchCertV01.STAGING;
		} else {
			return FetchCertV01.V01;
		}
	}
}
