/*
 * Copies the content behind a Uri into a new file in a given directory on a worker thread, then
 * reports success or failure to a callback on the main thread. doInBackground hands the Uri to
 * copyToFile, and onPostExecute passes the result to onFileLoaded, which turns the "e" marker, an
 * empty file or a missing file into onLoadFailed. The static helpers derive a usable name and an
 * extension from a Uri. sanitizeFileName keeps names 10 characters under maxFileNameLength.
 * copyToFile truncates again after adding an id prefix on a name clash.
 */
package com.lordaria.tabatatimer.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.IoUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileLoadTask extends AsyncTask<Uri, Void, File> {
    /**
     * Read once from an integer resource when the class loads. copyToFile caps renamed names at
     * this length, and sanitizeFileName caps names at 10 less.
     */
    private static final int maxFileNameLength;

    static {
        maxFileNameLength = ResourceUtils.getInteger(R.integer.max_custom_sound_name_length);
    }

    /**
     * May be null. onFileLoaded then skips the callback, so setListener can detach or swap the
     * receiver while the copy runs.
     */
    private FileLoadCallback listener;
    private String sourceTag;

    /**
     * Not final: copyToFile replaces it with an id-prefixed name when the target already exists.
     */
    private String fileName;
    private File directory;
    /**
     * Selects a 16 KiB copy buffer when true and a 4 KiB one when false.
     */
    private boolean largeBuffer;

    /**
     * onFileLoaded gets an existing, non-empty file and onLoadFailed covers every other non-null
     * result. Neither runs after cancellation or without a listener.
     */
    public static interface FileLoadCallback {
        void onFileLoaded(File file);

        void onLoadFailed();
    }

    /**
     * Runs on the AsyncTask worker thread. copyToFile reads only the first Uri.
     */
    @Override
    protected File doInBackground(Uri... params) {
        return copyToFile(params);
    }

    /**
     * AsyncTask calls this on the main thread, and only when the task was not cancelled.
     */
    @Override
    protected void onPostExecute(File result) {
        onFileLoaded(result);
    }

    public FileLoadTask(FileLoadCallback listener, String fileName, File directory, boolean largeBuffer, String sourceTag) {
        setListener(listener);

        this.fileName = fileName;
        this.directory = directory;
        this.largeBuffer = largeBuffer;
        this.sourceTag = sourceTag;
    }

    public void setListener(FileLoadCallback listener) {
        this.listener = listener;
    }

    // Returns null when cancelled and a File with the path "e" on failure.
    protected File copyToFile(Uri... params) {
        InputStream in = null;
        OutputStream out = null;
        File file = null;
        boolean isFileCreated = false;
        try {
            // Checked before touching the disk so a task cancelled early creates nothing.
            if (isCancelled()) {
                return null;
            } else if (directory == null) {
                logError("1." + sourceTag);
                return new File("e");
            } else if (!directory.exists() && !directory.mkdirs()) {
                logError("2." + sourceTag);
                return new File("e");
            }
            file = new File(directory, fileName);
            // On a clash the name gets a fresh id prefix: with "beep.mp3" taken and id 7, it
            // becomes "7_beep.mp3". It is cut to maxFileNameLength. If that name also exists,
            // createNewFile returns false and the "3." failure follows.
            if (file.exists()) {
                fileName = AppPreferences.incrementFileId() + "_" + fileName;
                if (fileName.length() > maxFileNameLength) {
                    fileName = fileName.substring(0, maxFileNameLength);
                }
                file = new File(directory, fileName);
            }
            // isFileCreated records that this call owns the file, which lets the catch block
            // delete it without removing a file that was already there.
            isFileCreated = file.createNewFile();
            if (isFileCreated) {
                in = AppUtils.getContext().getContentResolver().openInputStream(params[0]);
                // openInputStream can return null. The just-created empty file is deleted so no
                // zero-length file is left behind.
                if (in == null) {
                    try {
                        file.delete();
                    } catch (Throwable ignored) {
                    }
                    logError("4." + sourceTag);
                    return new File("e");
                } else {
                    out = new FileOutputStream(file);
                    byte[] buffer = new byte[(largeBuffer ? 16 : 4) * 1024];
                    int length;
                    // read returns -1 at end of stream. Writing only length bytes keeps a short
                    // final read from adding stale buffer bytes.
                    while ((length = in.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                    }
                    out.flush();
                    // Cancellation is checked only after the whole copy. A file completed by a
                    // cancelled task is deleted and null is returned.
                    if (isCancelled()) {
                        try {
                            file.delete();
                        } catch (Throwable ignored) {
                        }
                        return null;
                    }
                    return file;
                }
            } else {
                logError("3." + sourceTag);
                return new File("e");
            }
        } catch (Throwable e) {
            // Deletes only a file this call created, never one that existed before.
            if (isFileCreated) {
                try {
                    file.delete();
                } catch (Throwable ignored) {
                }
            }
            Analytics.logException("1836." + sourceTag, e);
            return new File("e");
        } finally {
            // Runs on every path, including the early returns, so both streams are closed.
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
    }

    protected void onFileLoaded(File result) {
        if (!isCancelled() && listener != null && result != null) {
            // The marker test comes first. A zero length also catches a source that yielded no
            // bytes.
            if ("e".equals(result.getPath()) || result.length() <= 0 || !result.exists()) {
                listener.onLoadFailed();
            } else {
                listener.onFileLoaded(result);
            }
        }
    }

    /**
     * Returns the DISPLAY_NAME of the first row. It returns null when there is no cursor, no row
     * or an exception, and the cursor is always closed.
     */
    public static String queryDisplayName(Uri uri) {
        String fileName = null;
        Cursor cursor = null;
        try {
            cursor = AppUtils.getContext().getContentResolver().query(uri, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        } catch (Throwable e) {
            Analytics.logException("1834", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileName;
    }

    /**
     * For example, "my:song?.mp3" becomes "mysong.mp3". An empty name falls back to the Uri's last
     * path segment.
     */
    public static String sanitizeFileName(Uri uri, String fileName) {
        if (AppUtils.isEmpty(fileName)) {
            fileName = uri.getLastPathSegment();
        }
        // The cheap scan skips the replace chain for names with none of the 19 characters. The
        // list here must match the one in containsIllegalChar.
        if (fileName != null && !AppUtils.isEmpty(fileName) && containsIllegalChar(fileName)) {
            fileName = fileName.replace("|", "").replace("\\", "").replace("?", "").replace("*", "").replace("<", "").replace("\"", "").replace("'", "").replace(":", "").replace(">", "").replace("/", "").replace("+", "").replace(",", "").replace(";", "").replace("=", "").replace("[", "").replace("]", "").replace("(", "").replace(")", "").replace("^", "");
        }
        // Stripping can empty a name, e.g. "???" becomes "", which is then replaced by a new id.
        if (AppUtils.isEmpty(fileName)) {
            fileName = String.valueOf(AppPreferences.incrementFileId());
        } else if (fileName != null && fileName.length() > maxFileNameLength - 10) {
            fileName = fileName.substring(0, maxFileNameLength - 10);
        }
        return fileName;
    }

    private static boolean containsIllegalChar(String fileName) {
        for (String s : new String[] {"|", "\\", "?", "*", "<", "\"", "'", ":", ">", "/", "+", ",", ";", "=", "[", "]", "(", ")", "^"}) {
            if (fileName.contains(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Content Uris get the extension from the resolver's MIME type. Other schemes get it from the
     * path. The result is null with no scheme, an unknown type or any exception.
     */
    public static String getFileExtension(Uri uri) {
        String extension = null;
        try {
            String scheme = uri.getScheme();
            if (scheme != null) {
                if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                    final MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String mimeString = AppUtils.getContext().getContentResolver().getType(uri);
                    if (mime != null && !AppUtils.isEmpty(mimeString)) {
                        extension = mime.getExtensionFromMimeType(mimeString);
                    }
                } else {
                    extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
                }
            }
        } catch (Throwable e) {
            Analytics.logException("1835", e);
        }
        return extension;
    }

    /**
     * The sourceTag appended to tag separates the failure points in the log, while every one
     * of them is reported under the same exception code.
     */
    private void logError(String tag) {
        // With sourceTag "x", a failed mkdirs yields "load file error in method 2.x".
        String msg = "load file error in method " + tag;
        Logger.log(msg);
        Analytics.logException("1837", new Exception(msg));
    }
}
