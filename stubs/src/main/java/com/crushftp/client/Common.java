/*
 * Stand-in for the host server's client library (com.crushftp.client.Common): only the members
 * that the plug-in calls, written from its callers. It is not the host's code.
 */
package com.crushftp.client;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Base64;
import java.util.Vector;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Common {

    /** The loader through which the plug-in reaches the host's classes by name. */
    public static ClassLoader common_classLoader = Common.class.getClassLoader();

    /** Mixed into stored passwords so that the settings never hold them in plain text. */
    private static final byte[] PASSWORD_MASK = "host-settings-password".getBytes(StandardCharsets.UTF_8);

    public static void configureBC() {
        if (Security.getProvider("BC") == null)
            Security.addProvider(new BouncyCastleProvider());
    }

    public static void log(String tag, int level, String s) {
        System.out.println(tag + ": " + s);
    }

    public static void log(String tag, int level, Throwable e) {
        System.out.println(tag + ": " + e);
        e.printStackTrace(System.out);
    }

    public static void streamCopier(final InputStream in, final OutputStream out, boolean async, final boolean closeInput, final boolean closeOutput) throws Exception {
        if (async) {
            new Thread(() -> {
                try {
                    copy(in, out, closeInput, closeOutput);
                } catch (Exception e) {
                    log("SERVER", 0, e);
                }
            }).start();
        } else {
            copy(in, out, closeInput, closeOutput);
        }
    }

    private static void copy(InputStream in, OutputStream out, boolean closeInput, boolean closeOutput) throws Exception {
        try {
            in.transferTo(out);
        } finally {
            if (closeInput)
                in.close();
            if (closeOutput)
                out.close();
        }
    }

    /** Reversible: encoding then decoding gives back the password. */
    public static String encryptDecrypt(String s, boolean encrypt) {
        if (s == null || s.equals(""))
            return "";
        byte[] b = encrypt ? s.getBytes(StandardCharsets.UTF_8) : Base64.getDecoder().decode(s);
        for (int x = 0; x < b.length; x++)
            b[x] ^= PASSWORD_MASK[x % PASSWORD_MASK.length];
        return encrypt ? Base64.getEncoder().encodeToString(b) : new String(b, StandardCharsets.UTF_8);
    }

    /** Null when there is no such file. */
    public static Object readXMLObject(String path) throws Exception {
        if (!new File(path).exists())
            return null;
        try (XMLDecoder d = new XMLDecoder(new FileInputStream(path))) {
            return d.readObject();
        }
    }

    public static void writeXMLObject(String path, Object o, String rootName) throws Exception {
        try (XMLEncoder e = new XMLEncoder(new FileOutputStream(path))) {
            e.writeObject(o);
        }
    }

    public static String getBaseUrl(String url) {
        VRL vrl = new VRL(url);
        return vrl.getProtocol() + ":/";
    }

    public static GenericClient getClient(String baseUrl, String logHeader, Vector logQueue) throws Exception {
        // Only file: URLs get a client in this stub, and that client works on the local disk; the
        // host's library also returns clients for its remote protocols.
        if (!baseUrl.toLowerCase().startsWith("file:"))
            throw new Exception("No client for " + baseUrl);
        return new GenericClient(logHeader, logQueue);
    }

    public static Object CLONE(Object o) throws Exception {
        if (o == null)
            return null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            oos.writeObject(o);
        }
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(baos.toByteArray()))) {
            return ois.readObject();
        }
    }

    public static String all_but_last(String path) {
        return path.substring(0, path.lastIndexOf('/') + 1);
    }
}
