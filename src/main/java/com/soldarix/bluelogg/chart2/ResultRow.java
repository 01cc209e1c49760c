package com.soldarix.bluelogg.chart2;

/**
 * One row of the result table: time, voltage, current and resistance as display texts.
 */
public class ResultRow {

    /**
     * The fields are final, so a row cannot change once built; getTime and getColA return the same
     * field.
     */
    private final String colA;
    private final String colB;
    private final String colC;
    private final String colD;

    public ResultRow(String colA, String colB, String colC, String colD) {
        this.colA = colA;
        this.colB = colB;
        this.colC = colC;
        this.colD = colD;
    }

    public String getColA() {
        return colA;
    }

    public String getColB() {
        return colB;
    }

    public String getColC() {
        return colC;
    }

    public String getColD() {
        return colD;
    }

    /** The row's time is its first column. */
    public String getTime() {
        return colA;
    }
}
