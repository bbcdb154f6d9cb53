/*
 * Appends timestamped lines to logs/FAQ.log and writes each crash to its own file in a logs folder
 * under the parent of the app's external files directory. logCrash first passes the message to
 * log, then writes the app version, location, message and stack trace.
 */
package app.xmlconfig.sync;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {

    /**
     * Log
     * @param context Context.
     * @param location Location.
     * @param message Message.
     */
    public static void log(Context context, String location, String message) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            // mkdir creates only the last folder, so it assumes the parent directory already
            // exists.
            String path = context.getExternalFilesDir("/").getParent() + "/logs/";
            File folder = new File(path);
            if (!folder.exists()) {
                folder.mkdir();
            }

            // Append mode keeps earlier entries, and each line ends with CRLF.
            try (FileWriter fw = new FileWriter(new File(path + "FAQ.log"), true)) {
                fw.write(String.format("%s - %s: %s\r\n", sdf.format(new Date()), location, message));
            }
        }

        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Log crash
     * @param context Context.
     * @param location Location.
     * @param message Message.
     * @param trace Stack trace.
     */
    public static void logCrash(Context context, String location, String message, StackTraceElement[] trace) {
        // The crash message also goes into the main log, so FAQ.log shows when each crash file was
        // made.
        log(context, location, message);

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            // Removing the separators from dd/MM/yyyy HH:mm:ss leaves a 14-digit ddMMyyyyHHmmss
            // stamp, so crashes within the same second share one file.
            String filename = String.format("FAQ-crashlog-%s.log", sdf.format(new Date()).replace("/", "").replace("-", "").replace(" ", "").replace(":", ""));

            String path = context.getExternalFilesDir("/").getParent() + "/logs/";
            File folder = new File(path);
            if (!folder.exists()) {
                folder.mkdir();
            }

            try (FileWriter fw = new FileWriter(new File(path + filename), true)) {
                String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

                StringBuilder traceLog = new StringBuilder();
                // Each stack frame goes on its own CRLF-terminated line after the Stacktrace
                // label.
                for (StackTraceElement el : trace) {
                    traceLog.append(el).append("\r\n");
                }

                fw.write(String.format("Version: %s\r\nLocation: %s\r\nMessage: %s\r\nStacktrace: %s", appVersion, location, message, traceLog.toString()));
            }
        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
