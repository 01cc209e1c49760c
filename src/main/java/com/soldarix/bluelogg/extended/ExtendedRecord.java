package com.soldarix.bluelogg.extended;

/**
 * One saved test as listed in the files manager: its table name and the meter, test number and
 * date/time it was recorded with.
 */
public class ExtendedRecord {
    /**
     * Public text fields; the test number, date and time are not parsed here.
     */
    public String tableName;
    public String model;
    public String serial;
    public String testNumber;
    public String date;
    public String time;
}
