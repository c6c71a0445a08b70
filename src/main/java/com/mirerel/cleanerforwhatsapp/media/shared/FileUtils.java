/*
 * Static helpers. formatSize renders byte counts; deleteFile and moveFile change the file system
 * and then ask the media scanner to refresh the affected paths, with no callback; getMimeType maps
 * a path's extension.
 */
package com.mirerel.cleanerforwhatsapp.media.shared;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * File helpers shared by the screens and the services: size text, delete and move with a media
 * scan, and the MIME type of a path.
 */
public class FileUtils {

    /**
     * 1024-based units, as in MediaAdapter: 1536 gives "1.5 kB"; zero or negative gives "0".
     */
    public static String formatSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        // Picks the unit from the base-1024 logarithm: 2,000,000 gives about 2.09, so index 2 (MB)
        // and the text 1.9 MB.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        // At most one decimal, with grouping: 1000 is under 1024, so it stays in bytes as '1,000
        // B' in an English locale.
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Deletes the file and tells the media scanner; returns whether the file is gone.
     */
    public static boolean deleteFile(File file, Context context) {
        file.delete();
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        // The result reflects only the file's absence, so a file that was already missing counts
        // as deleted.
        return !file.exists();
    }

    /**
     * Moves the file into dir (made if missing) under its own name, by a rename or else a copy.
     * The source is removed only once the copy is complete; both paths are scanned.
     */
    public static boolean moveFile(File file, File dir, Context context) {
        File target = new File(dir, file.getName());
        boolean moved = false;

        // Nothing is moved when the target name is taken or the source is not a regular file, but
        // both paths are still scanned below.
        if ((dir.isDirectory() || dir.mkdirs()) && file.isFile() && !target.exists()) {
            // A rename succeeds only within one file system; across mount points it fails and the
            // copy below runs instead.
            moved = file.renameTo(target);
            if (!moved) {
                try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    moved = true;
                } catch (Exception e) {
                    // Removes any partial copy, so no truncated file is left at the target.
                    target.delete();
                }
                // If the source cannot be removed, the copy is undone, so a move never leaves the
                // file in both places.
                if (moved && !file.delete()) {
                    target.delete();
                    moved = false;
                }
            }
        }

        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath(), target.getAbsolutePath()}, null, null);
        return moved;
    }

    /**
     * The MIME type for the path's extension, or null when the extension is unknown.
     */
    public static String getMimeType(String path) {
        // The dot is searched in the whole path, so an extensionless file inside a dotted folder
        // yields text containing a slash, which maps to no type.
        String extension = path.substring(path.lastIndexOf(".") + 1).toLowerCase(Locale.US);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
