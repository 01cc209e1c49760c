package com.soldarix.bluelogg.chart;

/**
 * One row of the glove test table: elapsed time, voltage and current as shown.
 */
public class TableRow2 {
    /**
     * The columns hold text already formatted for display; nothing here parses or checks them.
     */
    private final String firstColumn;
    private final String secondColumn;
    private final String thirdColumn;

    public TableRow2(String firstColumn, String secondColumn, String thirdColumn) {
        this.firstColumn = firstColumn;
        this.secondColumn = secondColumn;
        this.thirdColumn = thirdColumn;
    }

    public String getFirstColumn() {
        return firstColumn;
    }

    public String getSecondColumn() {
        return secondColumn;
    }

    public String getThirdColumn() {
        return thirdColumn;
    }

    /** The row's time, its first column. */
    public String getTime() {
        // Same field as getFirstColumn; the two names are aliases.
        return firstColumn;
    }
}
