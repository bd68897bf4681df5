/*
 * Stand-in for the host server's client library (com.crushftp.client.File_S): a java.io.File
 * made from a path string.
 */
package com.crushftp.client;

import java.io.File;

public class File_S extends File {

    public File_S(String path) {
        super(path);
    }
}
