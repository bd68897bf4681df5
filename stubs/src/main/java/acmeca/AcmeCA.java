/*
 * Stand-in for the ACME CA that the plug-in talks to (none can be reached here): a small working
 * CA with its own root, serving the ACME v2 paths that FetchCertV02 calls and the ACME v1 paths
 * that FetchCertV01 calls, over HTTPS. It checks nonces and signatures, validates http-01 and
 * tls-alpn-01 challenges for real and issues certificates for the CSR's key.
 *
 * Settings (system properties): acme.https.port (443), acme.http01.port (80, where it fetches
 * http-01 answers), acme.tlsalpn.port (5001, where it checks tls-alpn-01), acme.truststore (the
 * file it writes its root to; javax.net.ssl.trustStore by default), acme.validity.days (90).
 *
 *   stubs/run [-Dacme.validity.days=10] acmeca.AcmeCA
 */
package acmeca;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.jose4j.base64url.Base64Url;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jws.JsonWebSignature;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class AcmeCA {

    static final String TLS_ALPN_OID = "1.3.6.1.5.5.7.1.31";
    static final String[] SERVER_NAMES = {"localhost", "acme-v01.api.letsencrypt.org", "acme-staging.api.letsencrypt.org", "acme-v02.api.letsencrypt.org", "acme-staging-v02.api.letsencrypt.org"};

    private final int httpsPort;
    private final int http01Port;
    private final int tlsAlpnPort;
    private volatile int validityDays;
    private final KeyPair rootKey;
    private final X509Certificate root;
    private HttpsServer server;
    private final SecureRandom random = new SecureRandom();

    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    /** Everything the CA hands out, by its path: accounts, orders, authorizations, challenges, certificates. */
    private final Map<String, Map<String, Object>> objects = new ConcurrentHashMap<>();
    /** Accounts by the SHA-256 thumbprint of their key. */
    private final Map<String, Map<String, Object>> accountsByKey = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        AcmeCA ca = new AcmeCA(Integer.getInteger("acme.https.port", 443), Integer.getInteger("acme.http01.port", 80), Integer.getInteger("acme.tlsalpn.port", 5001), Integer.getInteger("acme.validity.days", 90));
        String trustStore = System.getProperty("acme.truststore", System.getProperty("javax.net.ssl.trustStore"));
        ca.start(trustStore);
        System.out.println("ACME CA stand-in on https port " + ca.httpsPort + ", root written to " + trustStore);
    }

    public AcmeCA(int httpsPort, int http01Port, int tlsAlpnPort, int validityDays) throws Exception {
        this.httpsPort = httpsPort;
        this.http01Port = http01Port;
        this.tlsAlpnPort = tlsAlpnPort;
        this.validityDays = validityDays;
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048);
        rootKey = keyGen.generateKeyPair();
        X500Name name = new X500Name("CN=ACME CA stand-in root");
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, new BigInteger(64, random), new Date(System.currentTimeMillis() - 60000L), new Date(System.currentTimeMillis() + 3650L * 86400000L), name, rootKey.getPublic());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        root = sign(b);
    }

    /** The validity of the certificates it issues from now on. */
    public void setValidityDays(int days) {
        validityDays = days;
    }

    /** How many POSTs came to the path, e.g. "acme/new-order". */
    public int requests(String path) {
        return requests.getOrDefault(path, new AtomicInteger()).get();
    }

    /** Writes the root to the trust store file, then serves HTTPS with a certificate for SERVER_NAMES. */
    public void start(String trustStore) throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("acme-ca-stand-in", root);
        try (FileOutputStream out = new FileOutputStream(trustStore)) {
            trust.store(out, "changeit".toCharArray());
        }

        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048);
        KeyPair serverKey = keyGen.generateKeyPair();
        X509Certificate serverCert = issue(serverKey.getPublic(), List.of(SERVER_NAMES), null);
        char[] pass = "changeit".toCharArray();
        KeyStore jks = KeyStore.getInstance("PKCS12");
        jks.load(null, null);
        jks.setKeyEntry("server", serverKey.getPrivate(), pass, new Certificate[]{serverCert, root});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(jks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) {
        try {
            String base = "https://" + ex.getRequestHeaders().getFirst("Host") + "/";
            String path = ex.getRequestURI().getPath().substring(1);
            String nonce = Base64Url.encode(random.generateSeed(16));
            nonces.add(nonce);
            ex.getResponseHeaders().add("Replay-Nonce", nonce);
            ex.getResponseHeaders().add("Cache-Control", "no-store");
            String method = ex.getRequestMethod();
            if (method.equals("HEAD")) {
                reply(ex, 200, null, null);
            } else if (method.equals("GET")) {
                get(ex, base, path);
            } else if (method.equals("POST")) {
                requests.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
                post(ex, base, path, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim());
            } else {
                problem(ex, 405, "malformed", "Method not allowed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                problem(ex, 500, "serverInternal", String.valueOf(e));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void get(HttpExchange ex, String base, String path) throws Exception {
        Map<String, Object> o = objects.get(path);
        if (path.equals("directory")) {
            JSONObject dir = new JSONObject();
            dir.put("newNonce", base + "acme/new-nonce");
            dir.put("newAccount", base + "acme/new-acct");
            dir.put("newOrder", base + "acme/new-order");
            dir.put("new-reg", base + "acme/new-reg");
            dir.put("new-authz", base + "acme/new-authz");
            dir.put("new-cert", base + "acme/new-cert");
            json(ex, 200, dir);
        } else if (path.equals("acme/new-nonce")) {
            reply(ex, 204, null, null);
        } else if (path.equals("acme/root")) {
            reply(ex, 200, "application/pkix-cert", root.getEncoded());
        } else if (path.equals("acme/terms")) {
            reply(ex, 200, "text/plain", "Terms of the ACME CA stand-in.".getBytes(StandardCharsets.UTF_8));
        } else if (o != null && path.startsWith("acme/cert/")) {
            reply(ex, 200, "application/pkix-cert", ((X509Certificate) o.get("cert")).getEncoded());
        } else if (o != null && path.startsWith("acme/chall/")) {
            json(ex, 200, challengeJson(o, true));
        } else {
            problem(ex, 404, "malformed", "Not found: /" + path);
        }
    }

    private void post(HttpExchange ex, String base, String path, String body) throws Exception {
        // ACME v2 posts flattened JSON, ACME v1 the compact form.
        boolean v2 = body.startsWith("{");
        String compact = body;
        if (v2) {
            JSONObject flat = (JSONObject) JSONValue.parse(body);
            compact = flat.get("protected") + "." + flat.get("payload") + "." + flat.get("signature");
        }
        if (v2)
            ex.getResponseHeaders().add("Link", "<" + base + "directory>;rel=\"index\"");
        JsonWebSignature jws = new JsonWebSignature();
        jws.setCompactSerialization(compact);
        if (!nonces.remove(String.valueOf(jws.getHeaders().getStringHeaderValue("nonce")))) {
            problem(ex, 400, "badNonce", "The nonce was not issued here or was used before");
            return;
        }
        if (v2 && !(base + path).equals(jws.getHeaders().getStringHeaderValue("url"))) {
            problem(ex, 401, "unauthorized", "The url header is not the URL posted to");
            return;
        }
        PublicJsonWebKey jwk = jws.getJwkHeader();
        Map<String, Object> account = null;
        if (jwk == null) {
            account = objects.get(path(base, String.valueOf(jws.getKeyIdHeaderValue())));
            if (account == null || !"acct".equals(account.get("kind"))) {
                problem(ex, 400, "accountDoesNotExist", "No account at the kid " + jws.getKeyIdHeaderValue());
                return;
            }
            jwk = (PublicJsonWebKey) account.get("key");
        } else if (!path.equals("acme/new-acct") && !path.equals("acme/new-reg") && !path.equals("acme/new-authz") && v2) {
            problem(ex, 400, "malformed", "Requests other than new-acct name their account by kid");
            return;
        }
        jws.setKey(jwk.getKey());
        if (!jws.verifySignature()) {
            problem(ex, 400, "badSignature", "The signature does not verify");
            return;
        }
        String payload = jws.getPayload();
        JSONObject claim = payload.equals("") ? null : (JSONObject) JSONValue.parse(payload);
        String thumbprint = jwk.calculateBase64urlEncodedThumbprint("SHA-256");
        if (account == null)
            account = accountsByKey.get(thumbprint);

        // A real ACME CA answers 200 for a key that already has an account; this stub always
        // answers 201. It also never reads the payload, so onlyReturnExisting still creates an
        // account and termsOfServiceAgreed is not required.
        if (path.equals("acme/new-acct") || path.equals("acme/new-reg")) {
            if (account == null) {
                account = create(path.equals("acme/new-acct") ? "acct" : "reg");
                account.put("key", jwk);
                account.put("thumbprint", thumbprint);
                account.put("status", "valid");
                accountsByKey.put(thumbprint, account);
            }
            ex.getResponseHeaders().add("Location", base + account.get("path"));
            if (!v2)
                terms(ex, base);
            JSONObject acct = new JSONObject();
            acct.put("status", "valid");
            json(ex, 201, acct);
            return;
        }
        if (account == null) {
            problem(ex, 403, "unauthorized", "No account exists for this key");
            return;
        }
        Map<String, Object> o = objects.get(path);
        if (v2 && path.equals("acme/new-order")) {
            newOrder(ex, base, account, (JSONArray) claim.get("identifiers"));
        } else if (!v2 && path.equals("acme/new-authz")) {
            if (!(base + "acme/terms").equals(claim.get("agreement")) || !(base + "acme/terms").equals(account.get("agreement"))) {
                problem(ex, 403, "unauthorized", "The agreement must be the terms of service: " + base + "acme/terms");
                return;
            }
            String domain = (String) ((JSONObject) claim.get("identifier")).get("value");
            Map<String, Object> authz = newAuthz(account, domain.toLowerCase());
            ex.getResponseHeaders().add("Location", base + authz.get("path"));
            json(ex, 201, authzJson(base, authz, false));
        } else if (!v2 && path.equals("acme/new-cert")) {
            PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64Url.decode((String) claim.get("csr")));
            List<String> names = csrNames(csr);
            for (String name : names) {
                if (!hasValidAuthz(account, name)) {
                    problem(ex, 403, "unauthorized", "No valid authorization for " + name);
                    return;
                }
            }
            Map<String, Object> cert = issueFor(base, csr, names, account);
            ex.getResponseHeaders().add("Location", base + cert.get("path"));
            reply(ex, 201, "application/pkix-cert", ((X509Certificate) cert.get("cert")).getEncoded());
        } else if (o == null || owner(o) != account) {
            problem(ex, o == null ? 404 : 403, "unauthorized", "Not found or not this account's: /" + path);
        } else if (!v2 && "reg".equals(o.get("kind"))) {
            account.put("agreement", claim.get("agreement"));
            terms(ex, base);
            json(ex, 202, new JSONObject());
        } else if ("chall".equals(o.get("kind"))) {
            if (claim != null && "pending".equals(o.get("status")))
                validate(o, (String) ((Map<String, Object>) o.get("authz")).get("domain"), o.get("token") + "." + thumbprint);
            json(ex, v2 ? 200 : 202, challengeJson(o, v2));
        } else if ("authz".equals(o.get("kind"))) {
            json(ex, 200, authzJson(base, o, true));
        } else if ("order".equals(o.get("kind")) && path.startsWith("acme/finalize/")) {
            finalizeOrder(ex, base, (Map<String, Object>) o.get("order"), claim);
        } else if ("order".equals(o.get("kind"))) {
            json(ex, 200, orderJson(base, o));
        } else if ("cert".equals(o.get("kind"))) {
            StringBuilder pem = new StringBuilder();
            for (X509Certificate c : new X509Certificate[]{(X509Certificate) o.get("cert"), root})
                pem.append("-----BEGIN CERTIFICATE-----\n").append(Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(c.getEncoded())).append("\n-----END CERTIFICATE-----\n");
            reply(ex, 200, "application/pem-certificate-chain", pem.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            problem(ex, 404, "malformed", "Nothing to post to at /" + path);
        }
    }

    private void newOrder(HttpExchange ex, String base, Map<String, Object> account, JSONArray identifiers) throws Exception {
        Map<String, Object> order = create("order");
        order.put("account", account);
        List<Map<String, Object>> authzs = new ArrayList<>();
        List<String> domains = new ArrayList<>();
        for (Object id : identifiers) {
            String domain = ((String) ((JSONObject) id).get("value")).toLowerCase();
            domains.add(domain);
            authzs.add(newAuthz(account, domain));
        }
        order.put("domains", domains);
        order.put("authzs", authzs);
        order.put("status", "pending");
        String finalize = "acme/finalize/" + ((String) order.get("path")).substring("acme/order/".length());
        objects.put(finalize, Map.of("kind", "order", "order", order, "account", account));
        order.put("finalize", finalize);
        ex.getResponseHeaders().add("Location", base + order.get("path"));
        json(ex, 201, orderJson(base, order));
    }

    /**
     * A real ACME CA answers a finalize on an order that is not ready with orderNotReady. Here an
     * unvalidated authorization yields unauthorized instead, and an order that is already valid is
     * finalized again, issuing another certificate.
     */
    private void finalizeOrder(HttpExchange ex, String base, Map<String, Object> order, JSONObject claim) throws Exception {
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64Url.decode((String) claim.get("csr")));
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
            problem(ex, 400, "badCSR", "The CSR's signature does not verify");
            return;
        }
        List<String> names = csrNames(csr);
        if (!new TreeSet<>(names).equals(new TreeSet<>((List<String>) order.get("domains")))) {
            problem(ex, 400, "badCSR", "The CSR names " + names + ", the order " + order.get("domains"));
            return;
        }
        for (Map<String, Object> authz : (List<Map<String, Object>>) order.get("authzs")) {
            if (!"valid".equals(authzStatus(authz))) {
                problem(ex, 403, "unauthorized", "The authorization of " + authz.get("domain") + " is not valid");
                return;
            }
        }
        order.put("certificate", issueFor(base, csr, names, order.get("account")).get("path"));
        order.put("status", "valid");
        json(ex, 200, orderJson(base, order));
    }

    private Map<String, Object> issueFor(String base, PKCS10CertificationRequest csr, List<String> names, Object account) throws Exception {
        Map<String, Object> cert = create("cert");
        cert.put("account", account);
        cert.put("cert", issue(new JcaPKCS10CertificationRequest(csr).getPublicKey(), names, base + "acme/root"));
        return cert;
    }

    private X509Certificate issue(PublicKey key, List<String> names, String caIssuers) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(root, new BigInteger(64, random), new Date(now - 60000L), new Date(now + validityDays * 86400000L), new X500Name("CN=" + names.get(0)), key);
        GeneralName[] gns = new GeneralName[names.size()];
        for (int x = 0; x < gns.length; x++)
            gns[x] = new GeneralName(GeneralName.dNSName, names.get(x));
        b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(gns));
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        if (caIssuers != null)
            b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, caIssuers))));
        return sign(b);
    }

    private X509Certificate sign(JcaX509v3CertificateBuilder b) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(rootKey.getPrivate())));
    }

    private static List<String> csrNames(PKCS10CertificationRequest csr) {
        List<String> names = new ArrayList<>();
        for (org.bouncycastle.asn1.pkcs.Attribute a : csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
            GeneralNames gns = GeneralNames.fromExtensions(Extensions.getInstance(a.getAttrValues().getObjectAt(0)), Extension.subjectAlternativeName);
            if (gns != null)
                for (GeneralName gn : gns.getNames())
                    if (gn.getTagNo() == GeneralName.dNSName)
                        names.add(gn.getName().toString().toLowerCase());
        }
        return names;
    }

    private Map<String, Object> newAuthz(Map<String, Object> account, String domain) {
        Map<String, Object> authz = create("authz");
        authz.put("account", account);
        authz.put("domain", domain);
        List<Map<String, Object>> challenges = new ArrayList<>();
        for (String type : new String[]{"http-01", "tls-alpn-01"}) {
            Map<String, Object> c = create("chall");
            c.put("authz", authz);
            c.put("type", type);
            c.put("token", Base64Url.encode(random.generateSeed(32)));
            c.put("status", "pending");
            challenges.add(c);
        }
        authz.put("challenges", challenges);
        return authz;
    }

    private boolean hasValidAuthz(Map<String, Object> account, String domain) {
        for (Map<String, Object> o : objects.values())
            if ("authz".equals(o.get("kind")) && o.get("account") == account && domain.equals(o.get("domain")) && "valid".equals(authzStatus(o)))
                return true;
        return false;
    }

    /**
     * A real ACME CA makes the whole authorization invalid once one challenge fails. Here a valid
     * challenge wins, so an authorization with a failed http-01 and a valid tls-alpn-01 counts as
     * valid.
     */
    private static String authzStatus(Map<String, Object> authz) {
        String status = "pending";
        for (Map<String, Object> c : (List<Map<String, Object>>) authz.get("challenges")) {
            if ("valid".equals(c.get("status")))
                return "valid";
            if ("invalid".equals(c.get("status")))
                status = "invalid";
        }
        return status;
    }

    /** Checks the challenge now and records "valid", or "invalid" with what was wrong. */
    private void validate(Map<String, Object> challenge, String domain, String keyAuthorization) {
        String error = null;
        try {
            if (challenge.get("type").equals("http-01")) {
                // A real ACME CA fetches http-01 answers on port 80 only; this stub uses
                // http01Port.
                URL url = new URL("http://" + domain + ":" + http01Port + "/.well-known/acme-challenge/" + challenge.get("token"));
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setConnectTimeout(10000);
                urlc.setReadTimeout(10000);
                int code = urlc.getResponseCode();
                InputStream in = code < 400 ? urlc.getInputStream() : urlc.getErrorStream();
                String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                if (code != 200)
                    error = "The http-01 answer at " + url + " gave " + code;
                else if (!answer.equals(keyAuthorization))
                    error = "The http-01 answer at " + url + " is \"" + answer + "\", not the key authorization";
            } else {
                error = checkTlsAlpn(domain, MessageDigest.getInstance("SHA-256").digest(keyAuthorization.getBytes(StandardCharsets.UTF_8)));
            }
        } catch (Exception e) {
            error = "Could not reach " + domain + " for " + challenge.get("type") + ": " + e;
        }
        challenge.put("status", error == null ? "valid" : "invalid");
        if (error != null)
            challenge.put("error", error);
    }

    /** Null when the domain's tls-alpn-01 certificate is right, else what is wrong. */
    private String checkTlsAlpn(String domain, byte[] digest) throws Exception {
        // RFC 8737: the challenge certificate is self-signed; what counts is what it holds.
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket()) {
            // A real validator connects on port 443 for tls-alpn-01; this stub uses tlsAlpnPort,
            // which is 5001 by default.
            s.connect(new InetSocketAddress(domain, tlsAlpnPort), 10000);
            s.setSoTimeout(10000);
            SSLParameters params = s.getSSLParameters();
            params.setServerNames(List.of(new SNIHostName(domain)));
            params.setApplicationProtocols(new String[]{"acme-tls/1"});
            s.setSSLParameters(params);
            s.startHandshake();
            if (!"acme-tls/1".equals(s.getApplicationProtocol()))
                return "The tls-alpn-01 listener of " + domain + " did not answer the ALPN protocol acme-tls/1";
            X509Certificate cert = (X509Certificate) s.getSession().getPeerCertificates()[0];
            boolean named = false;
            // A real validator requires the challenge certificate to carry the domain as its only
            // dNSName; this check accepts the certificate if any of several names matches.
            if (cert.getSubjectAlternativeNames() != null)
                for (List<?> san : cert.getSubjectAlternativeNames())
                    named |= san.get(0).equals(GeneralName.dNSName) && domain.equalsIgnoreCase((String) san.get(1));
            if (!named)
                return "The tls-alpn-01 certificate does not name " + domain;
            byte[] ext = cert.getExtensionValue(TLS_ALPN_OID);
            if (ext == null || cert.getCriticalExtensionOIDs() == null || !cert.getCriticalExtensionOIDs().contains(TLS_ALPN_OID))
                return "The tls-alpn-01 certificate has no critical acmeIdentifier extension";
            if (!java.util.Arrays.equals(ASN1OctetString.getInstance(ext).getOctets(), new DEROctetString(digest).getEncoded()))
                return "The tls-alpn-01 certificate's acmeIdentifier is not the SHA-256 of the key authorization";
            return null;
        }
    }

    /**
     * A real ACME CA moves an order to invalid once an authorization fails. This stub only ever
     * reports pending, ready or valid, works out ready on each call from the authorizations, and
     * gives no expires field.
     */
    private JSONObject orderJson(String base, Map<String, Object> order) {
        JSONObject o = new JSONObject();
        boolean ready = true;
        JSONArray ids = new JSONArray();
        JSONArray authzs = new JSONArray();
        for (Map<String, Object> authz : (List<Map<String, Object>>) order.get("authzs")) {
            JSONObject id = new JSONObject();
            id.put("type", "dns");
            id.put("value", authz.get("domain"));
            ids.add(id);
            authzs.add(base + authz.get("path"));
            ready &= "valid".equals(authzStatus(authz));
        }
        String status = (String) order.get("status");
        o.put("status", status.equals("pending") && ready ? "ready" : status);
        o.put("identifiers", ids);
        o.put("authorizations", authzs);
        o.put("finalize", base + order.get("finalize"));
        if (order.get("certificate") != null)
            o.put("certificate", base + order.get("certificate"));
        return o;
    }

    private JSONObject authzJson(String base, Map<String, Object> authz, boolean v2) {
        JSONObject o = new JSONObject();
        JSONObject id = new JSONObject();
        id.put("type", "dns");
        id.put("value", authz.get("domain"));
        o.put("identifier", id);
        o.put("status", authzStatus(authz));
        JSONArray challenges = new JSONArray();
        for (Map<String, Object> c : (List<Map<String, Object>>) authz.get("challenges")) {
            c.put("url", base + c.get("path"));
            challenges.add(challengeJson(c, v2));
        }
        o.put("challenges", challenges);
        return o;
    }

    private static JSONObject challengeJson(Map<String, Object> c, boolean v2) {
        JSONObject o = new JSONObject();
        o.put("type", c.get("type"));
        o.put(v2 ? "url" : "uri", c.get("url"));
        o.put("token", c.get("token"));
        o.put("status", c.get("status"));
        if (c.get("error") != null) {
            JSONObject error = new JSONObject();
            error.put("type", "urn:ietf:params:acme:error:" + (c.get("type").equals("http-01") ? "connection" : "tls"));
            error.put("detail", c.get("error"));
            o.put("error", error);
        }
        return o;
    }

    private Map<String, Object> create(String kind) {
        Map<String, Object> o = new ConcurrentHashMap<>();
        o.put("kind", kind);
        o.put("path", "acme/" + kind + "/" + Base64Url.encode(random.generateSeed(9)));
        objects.put((String) o.get("path"), o);
        return o;
    }

    /** The account an object belongs to; an account belongs to itself. */
    private static Object owner(Map<String, Object> o) {
        if (o.get("authz") != null)
            return ((Map<String, Object>) o.get("authz")).get("account");
        return o.get("account") != null ? o.get("account") : o;
    }

    private static String path(String base, String url) {
        return url.startsWith(base) ? url.substring(base.length()) : url;
    }

    private static void terms(HttpExchange ex, String base) {
        ex.getResponseHeaders().add("Link", "<" + base + "acme/terms>;rel=\"terms-of-service\"");
    }

    private static void problem(HttpExchange ex, int code, String type, String detail) throws Exception {
        JSONObject o = new JSONObject();
        o.put("type", "urn:ietf:params:acme:error:" + type);
        o.put("detail", detail);
        o.put("status", code);
        reply(ex, code, "application/problem+json", o.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange ex, int code, JSONObject o) throws Exception {
        reply(ex, code, "application/json", o.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        if (type != null)
            ex.getResponseHeaders().add("Content-Type", type);
        if (body == null || ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
