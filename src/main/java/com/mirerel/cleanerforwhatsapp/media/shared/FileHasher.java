/*
 * Streams the file through SHA-256 in 8 KiB chunks, so memory use stays flat for any file size,
 * and renders the 32-byte digest as 64 hex characters.
 */
package com.mirerel.cleanerforwhatsapp.media.shared;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Hashes a file's content, so that files with equal content get equal hashes.
 */
public class FileHasher {

    /**
     * The SHA-256 digest of the file's bytes as lower-case hex.
     */
    public static String hashFile(String path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // %02x keeps the leading zero, so 0x0a prints as '0a', and a negative byte prints as
            // its unsigned two-digit value.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
