/*
 * Closes resources without throwing, checks external storage, and moves UTF-8 text between
 * streams, files and strings; both text methods close what they open through closeQuietly.
 */
package com.lordaria.tabatatimer.util.core;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Stream and file helpers. Text is read and written as UTF-8.
 */
public final class IoUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable t) {
                // Catching Throwable means a failing close is only logged and never hides an
                // exception already leaving a try block.
                Logger.error(t);
            }
        }
    }

    public static boolean isStorageAvailable() {
        // Also false for storage mounted read-only.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reads the whole stream, keeping its line breaks, and closes it.
     */
    public static String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        try {
            // Reads in 8192-char chunks rather than lines, so "\r\n" pairs and a missing final
            // newline come back unchanged.
            char[] buffer = new char[8192];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, count);
            }
        } finally {
            closeQuietly(reader);
        }
        return sb.toString();
    }

    public static void writeToFile(String text, File file) throws IOException {
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        try {
            writer.write(text);
            // Closing inside the try lets a flush or close failure reach the caller; setting the
            // writer to null then makes the close in the finally do nothing.
            writer.close();
            writer = null;
        } finally {
            closeQuietly(writer);
        }
    }
}
