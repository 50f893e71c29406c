/*
 * Writes every listed path into one zip archive. Each file's bytes are copied in 8 KB chunks into
 * an entry named by the file name alone, so the directory part of the path is dropped.
 */
package com.altarix.clases;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips a list of files, each under its own file name, into one zip file.
 */
public class Compress {
    private String[] files;
    private String zipFile;

    public Compress(String[] files, String zipFile) {
        this.files = files;
        this.zipFile = zipFile;
    }

    public void zip() throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            byte[] buffer = new byte[8192];
            for (String archivo : files) {
                out.putNextEntry(new ZipEntry(new File(archivo).getName()));
                try (InputStream in = new FileInputStream(archivo)) {
                    int leidos;
                    // read returns -1 at end of file, which ends the loop; only the first leidos
                    // bytes of the buffer are valid on each pass.
                    while ((leidos = in.read(buffer)) > 0)
                        out.write(buffer, 0, leidos);
                }
                out.closeEntry();
            }
        }
    }
}
