package com.teldavel.meshbdfu.common.constant;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's text log: every step is appended, with its time, to MESHB/log.txt on external storage.
 * Called from any thread; a line that cannot be written is dropped.
 */
public class TextFile {
    public static final String FOLDER = "MESHB";
    public static final String FILE_NAME = "log.txt";

    /**
     * The folder on external storage that holds the log and the CSV exports; made when missing.
     */
    static File getFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), FOLDER);
        folder.mkdirs();
        return folder;
    }

    public static synchronized void addData(String data) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(new File(getFolder(), FILE_NAME), true)) {
            writer.append(time).append(' ').append(data).append('\n');
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
