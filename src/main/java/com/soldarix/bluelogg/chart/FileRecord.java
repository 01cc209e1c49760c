package com.soldarix.bluelogg.chart;

/**
 * Entry of the FILE_LIST table
 */
public class FileRecord {
    /**
     * Equals the test's timestamp and the suffix of its "ID" table name.
     */
    long fileId;
    String gloveSerial;
    String formattedDate;
    int testNumber;
}
