/*
 * Copies single files and deletes whole trees. copy and ZipUtils both write through the
 * package-private write, which creates parent directories first and then streams in 8 KB chunks.
 */
package com.lansarex.chongwu.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    public static boolean copy(File src, File dst) {
        // A missing source or a directory returns false before any stream opens.
        if (!src.isFile()) {
            return false;
        }
        try (InputStream in = new FileInputStream(src)) {
            write(in, dst);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes the file, or the dir with all it holds.
     */
    public static void delete(File file) {
        // listFiles returns null for a plain file, so files skip the loop. Directories are emptied
        // bottom-up, because File.delete fails on a non-empty one. Failures are not reported.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Writes the stream into dst, creating its parent dirs.
     */
    static void write(InputStream in, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 only at end of stream; writing n bytes, not the whole buffer, keeps
            // the last partial chunk exact.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
    }
}
