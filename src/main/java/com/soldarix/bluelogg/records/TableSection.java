package com.soldarix.bluelogg.records;

/**
 * Header data for the group of adapter rows that begins at rowIndex. The texts stay empty until
 * they are updated.
 */
public class TableSection {
    public int rowIndex;
    public int testNumber;
    String dateText = "";
    String modeText = "";
    String timerText = "";
    String bsgText = "";

    TableSection(int rowIndex, int testNumber) {
        this.rowIndex = rowIndex; // index of the first row of the section
        this.testNumber = testNumber;
    }
}
