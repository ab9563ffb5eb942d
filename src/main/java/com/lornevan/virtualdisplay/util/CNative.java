package com.lornevan.virtualdisplay.util;

import app.shell.NativeLibExtractor;

import java.io.IOException;

/**
 * Copies a binary bundled with the app (a class-path resource next to NativeLibExtractor) into a
 * folder.
 */
public class CNative {

    public static void copyFile(String dir, String name) throws IOException {
        try {
            NativeLibExtractor.extractResource(dir, name);
        } catch (UnsatisfiedLinkError e) {
            // The extractor reports a missing resource this way; callers handle IOException.
            throw new IOException(e.getMessage(), e);
        }
    }
}
