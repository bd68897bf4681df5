/*
 * Stand-in for the host server's client library (com.crushftp.client.VRL): parses a URL or a
 * plain file path, which it takes as a file: URL of that path.
 */
package com.crushftp.client;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class VRL {

    private final String url;
    private final URI uri;

    public VRL(String s) {
        if (s.matches("^[A-Za-z][A-Za-z0-9+.-]*://.*") || s.toLowerCase().startsWith("file:"))
            url = s;
        else
            url = new File(s).getAbsoluteFile().toURI().toString();
        uri = URI.create(url.replace(" ", "%20"));
    }

    public String getProtocol() {
        return uri.getScheme().toLowerCase();
    }

    /** The settings a URL carries in its query, as name=value pairs. */
    public Properties getConfig() {
        Properties config = new Properties();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] nv = pair.split("=", 2);
                config.put(decode(nv[0]), nv.length > 1 ? decode(nv[1]) : "");
            }
        }
        return config;
    }

    public String getUsername() {
        String info = uri.getRawUserInfo();
        return info == null ? "" : decode(info.split(":", 2)[0]);
    }

    public String getPassword() {
        String info = uri.getRawUserInfo();
        return info == null || !info.contains(":") ? "" : decode(info.split(":", 2)[1]);
    }

    public String getPath() {
        return uri.getPath();
    }

    /** The URL without its password. */
    public String safe() {
        String info = uri.getRawUserInfo();
        return info == null ? url : url.replace(info + "@", info.split(":", 2)[0] + "@");
    }

    public String toString() {
        return url;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
