/*
 * Stand-in for the host server's client library (com.crushftp.client.GenericClient): a client of
 * the local file system only.
 */
package com.crushftp.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

public class GenericClient {

    private final String logHeader;
    private final Vector logQueue;
    private Properties config = new Properties();

    public GenericClient(String logHeader, Vector logQueue) {
        this.logHeader = logHeader;
        this.logQueue = logQueue;
    }

    public void setConfigObj(Properties config) {
        this.config = config;
    }

    public String login(String username, String password, String clientId) {
        logQueue.add(logHeader + ": login " + username);
        return "Success";
    }

    /** Describes the file or folder, or null when it doesn't exist. */
    public Properties stat(String path) {
        File f = new File(path);
        if (path.equals("") || !f.exists())
            return null;
        Properties p = new Properties();
        p.put("name", f.getName());
        p.put("type", f.isDirectory() ? "DIR" : "FILE");
        p.put("size", String.valueOf(f.length()));
        p.put("modified", String.valueOf(f.lastModified()));
        return p;
    }

    public OutputStream upload(String path, long startPos, boolean truncate, boolean binary) throws Exception {
        logQueue.add(logHeader + ": upload " + path);
        return new FileOutputStream(path, startPos > 0 && !truncate);
    }

    /** Nothing stays open between calls on the local file system. */
    public void close() {
    }
}
