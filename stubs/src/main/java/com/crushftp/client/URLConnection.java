/*
 * Stand-in for the host server's client library (com.crushftp.client.URLConnection): an HTTP(S)
 * client over java.net.HttpURLConnection. HTTPS is checked through the JVM's standard trust
 * settings (javax.net.ssl.trustStore).
 */
package com.crushftp.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class URLConnection {

    private final HttpURLConnection urlc;
    private String responseMessage;

    private URLConnection(HttpURLConnection urlc) {
        this.urlc = urlc;
    }

    public static URLConnection openConnection(VRL vrl, Properties config) throws Exception {
        return new URLConnection((HttpURLConnection) new URL(vrl.toString()).openConnection());
    }

    public void setConnectTimeout(int ms) {
        urlc.setConnectTimeout(ms);
    }

    public void setReadTimeout(int ms) {
        urlc.setReadTimeout(ms);
    }

    public void setUseCaches(boolean b) {
        urlc.setUseCaches(b);
    }

    public void setRequestProperty(String key, String value) {
        urlc.setRequestProperty(key, value);
    }

    public void setRequestMethod(String method) throws Exception {
        urlc.setRequestMethod(method);
    }

    public void setDoOutput(boolean b) {
        urlc.setDoOutput(b);
    }

    public void setDoInput(boolean b) {
        urlc.setDoInput(b);
    }

    /** The length of the request body. */
    public void setLength(long length) {
        urlc.setFixedLengthStreamingMode(length);
    }

    public OutputStream getOutputStream() throws Exception {
        return urlc.getOutputStream();
    }

    public int getResponseCode() throws Exception {
        int code = urlc.getResponseCode();
        responseMessage = urlc.getResponseMessage();
        return code;
    }

    /** Still answers after disconnect(). */
    public String getResponseMessage() throws Exception {
        if (responseMessage == null)
            getResponseCode();
        return responseMessage;
    }

    public String getHeaderField(String name) {
        return urlc.getHeaderField(name);
    }

    /** The response body; for a 4xx or 5xx answer, the error body. */
    public InputStream getInputStream() throws Exception {
        if (getResponseCode() < 400)
            return urlc.getInputStream();
        InputStream err = urlc.getErrorStream();
        return err == null ? new ByteArrayInputStream(new byte[0]) : err;
    }

    public void disconnect() {
        urlc.disconnect();
    }

    public static String consumeResponse(InputStream in) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Common.streamCopier(in, baos, false, true, true);
        return new String(baos.toByteArray(), StandardCharsets.UTF_8);
    }
}
