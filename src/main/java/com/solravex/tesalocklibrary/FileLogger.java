/*
 * Appends timestamped lines to text files kept per day and per log name in an OpenowLogs folder on
 * external storage, but only when the app is debuggable and may write external storage. writeLog
 * with a context refreshes the two cached flags first. log does nothing until refreshFlags has run
 * at least once, and then reuses the cached flags. Every failure is printed and swallowed, so
 * logging never throws to callers.
 */
package com.solravex.tesalocklibrary;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class FileLogger {

    /**
     * SimpleDateFormat is not thread-safe, so each shared formatter is only used inside a block
     * synchronized on itself.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
    private static final SimpleDateFormat fileDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

    /**
     * Null until refreshFlags first runs; log checks for null so an unset flag is never unboxed.
     */
    private static Boolean debuggable = null;
    private static Boolean canWriteStorage = null;

    static void refreshFlags(Context context) {
        debuggable = (context.getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Before Android M storage permission is granted at install, so the runtime check applies
        // only from M on.
        canWriteStorage = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private static final Object fileLock = new Object();

    static void writeLog(Context context, String logName, String message) {
        try {
            if (context != null) {
                refreshFlags(context);
            }
            if (!debuggable || !canWriteStorage) {
                return;
            }
            File logFolder = new File(Environment.getExternalStorageDirectory().getPath() + "/OpenowLogs");
            if (!logFolder.exists()) {
                if (!logFolder.mkdirs()) {
                    return;
                }
            }

            Date date = new Date();
            String fileDateString;
            synchronized (fileDateFormat) {
                fileDateString = fileDateFormat.format(date);
            }
            String timestamp;
            synchronized (timestampFormat) {
                timestamp = timestampFormat.format(date);
            }


            // Serializes appends across threads so rows from concurrent calls do not interleave
            // within a file.
            synchronized (fileLock) {
                File logFile = new File(logFolder.getPath() + "/" + fileDateString + "." + logName + ".txt");
                logFile.createNewFile();
                FileOutputStream outputStream = new FileOutputStream(logFile, true);
                String row = timestamp + " " + message + "\r\n";
                try {
                    outputStream.write(row.getBytes("UTF-8"));
                } finally {
                    outputStream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void log(String logName, String message) {
        if (debuggable == null || canWriteStorage == null) {
            return;
        }
        writeLog(null, logName, message);
    }
}
