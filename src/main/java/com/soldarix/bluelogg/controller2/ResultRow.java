/*
 * Header data for one test in the result table: the row position where the test starts, its test
 * number, and date, set-temperature and metal text, all starting empty.
 */
package com.soldarix.bluelogg.controller2;

public class ResultRow {
    public int position;

    public int testNumber;

    public String date;

    public String tempSet;

    public String metal;

    public ResultRow(int position, int testNumber) {
        date = "";
        tempSet = "";
        metal = "";
        this.position = position;
        this.testNumber = testNumber;
    }
}
