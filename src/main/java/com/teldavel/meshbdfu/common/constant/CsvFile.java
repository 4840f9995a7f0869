package com.teldavel.meshbdfu.common.constant;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The statistics export: one CSV file per finished process, named by process type and time, in
 * the folder of the text log.
 */
public class CsvFile {
    private static File file;
    private static BufferedWriter writer;

    /**
     * Opens a new file such as DFU_20261217_165400.csv. If it cannot be opened, getFile() gives
     * null and rows are dropped.
     */
    public static void createStatisticsDatafile(String processName) {
        closeBuffer();
        file = null;
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File csv = new File(TextFile.getFolder(), processName + "_" + time + ".csv");
        try {
            writer = new BufferedWriter(new FileWriter(csv));
            file = csv;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static File getFile() {
        return file;
    }

    public static void addStatisticsData(String row) {
        if (writer == null) {
            return;
        }
        try {
            writer.write(row);
            writer.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void closeBuffer() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        writer = null;
    }
}
