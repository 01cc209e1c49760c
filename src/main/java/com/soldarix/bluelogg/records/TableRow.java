package com.soldarix.bluelogg.records;

/**
 * One reading of the records table, its values already formatted for display.
 */
public class TableRow {
    /**
     * Fields follow the constructor's argument order; all hold display text, never numbers.
     */
    public String elapsed;
    public String resistance;
    public String current;
    public String loop;

    public TableRow(String elapsed, String resistance, String current, String loop) {
        this.elapsed = elapsed;
        this.resistance = resistance;
        this.current = current;
        this.loop = loop;
    }
}
