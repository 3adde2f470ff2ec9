/*
 * Writes timestamped log lines to one app-private file per day and reads those files back. Every
 * method goes through the static context, so setContext must run before any logging or loading.
 * The info and error entry points put a level and action tag in front of the text and pass it to
 * save, which adds the timestamp and appends the line. All three swallow their own exceptions, so
 * a logging failure does not reach the caller. load and getDirFiles let a viewer list the stored
 * files and read one back as text.
 */
package tw.com.pelvivo.infrastructure.utility;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Logger {

    /**
     * Holds whatever context setContext last received; being static, it outlives any single
     * caller.
     */
    protected static Context context;
    static String LOG_TAG = Logger.class.getSimpleName();
    /**
     * Platform line separator; load uses it too, so each line it reads comes back ending with this
     * separator.
     */
    static String NEWLINE = System.getProperty("line.separator");

    public static void setContext(Context context) {
        Logger.context = context;
    }


    // Appends the message, prefixed with a timestamp, to the log file of the current day
    private static void save(StringBuffer message) {
        BufferedWriter writer = null;
        try {
            Date time = Calendar.getInstance().getTime();
            // The file name comes from the date alone, so every entry written on one day lands in
            // the same file, named yyyyMMdd plus .log.
            String timeLog = new SimpleDateFormat("yyyyMMdd").format(time);
            // MODE_APPEND keeps earlier entries; the file is created in the app's private files
            // directory if it does not exist.
            FileOutputStream fos = context.openFileOutput(timeLog + ".log", Context.MODE_APPEND);
            writer = new BufferedWriter(new OutputStreamWriter(fos));

            String timeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
            // This changes the caller's buffer: the timestamp goes in at its front and a newline
            // is appended, so a buffer passed to info or error is altered after the call. Each
            // prefix starts with a space, so a line reads as timestamp, then INFO or ERROR, then
            // the action tag, then the text.
            message.insert(0, timeString);
            writer.write(message.append(NEWLINE).toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Flushing before close writes out the buffered text; any failure here is ignored.
            try {
                if (writer != null) {
                    writer.flush();
                    writer.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Logs the exception message followed by one line per stack frame, and also prints each frame
     * to standard output.
     */
    public static void error(String action, Exception e) {
        try {
            StringBuffer sBuffer = new StringBuffer();
            sBuffer.append(" ERROR [").append(action).append("] ").append(e.getMessage()).append(NEWLINE);
            for (StackTraceElement elem : e.getStackTrace()) {
                sBuffer.append(elem.toString()).append(NEWLINE);
                System.out.println(elem);
            }
            save(sBuffer);
        } catch (Exception ec) {
        }
    }

    public static void info(String action, StringBuffer sBuffer) {
        try {
            // The tag is inserted into the caller's own buffer, not a copy.
            sBuffer.insert(0, " INFO [" + action + "] ");
            save(sBuffer);
        } catch (Exception e) {
        }
    }

    public static void error(String action, StringBuffer sBuffer) {
        try {
            sBuffer.insert(0, " ERROR [" + action + "] ");
            save(sBuffer);

        } catch (Exception e) {
        }
    }


    /**
     * Reads a file from the app's private files directory line by line. On an IOException the
     * error goes to today's log, and the text read up to that point, possibly empty, is returned.
     */
    public static StringBuilder load(String filename) {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;

        try {
            FileInputStream fis = context.openFileInput(filename);
            br = new BufferedReader(new InputStreamReader(fis));

            String text;

            while ((text = br.readLine()) != null) {
                sb.append(text).append(NEWLINE);
            }

        } catch (IOException e) {
            error(LOG_TAG, e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    error(LOG_TAG, e);
                }
            }
        }

        return sb;
    }

    /**
     * Returns the names of the entries in the app's files directory, each wrapped in a new
     * StringBuffer.
     */
    public static ArrayList<StringBuffer> getDirFiles() {
        File dirFiles = context.getFilesDir();

        ArrayList<StringBuffer> files = new ArrayList<>();
        for (String strFile : dirFiles.list()) {
            if (strFile != "." || strFile != "..") {
                files.add(new StringBuffer(strFile));
            }
        }

        return files;
    }
}
