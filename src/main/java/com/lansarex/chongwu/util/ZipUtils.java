/*
 * Extracts every entry of a zip file under a destination directory. File entries go through
 * FileUtils.write, so their parent directories are made as needed.
 */
package com.lansarex.chongwu.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    public static boolean unzip(File zip, String destDir) {
        // Returns false without touching the destination when the file is missing, cannot be
        // opened as a zip, or has no entries.
        if (!zip.isFile()) {
            return false;
        }
        try (ZipFile zipFile = new ZipFile(zip)) {
            if (zipFile.size() == 0) {
                return false;
            }
            File dest = new File(destDir);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File file = new File(dest, entry.getName());
                // Directory entries only create folders; a file whose folder has no entry of its
                // own still gets its parents made by write.
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                try (InputStream in = zipFile.getInputStream(entry)) {
                    FileUtils.write(in, file);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
