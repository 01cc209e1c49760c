package com.soldarix.bluelogg.extended;

/**
 * One row of a result table: four display strings. The MDxxKVR table reads them as range,
 * voltage, current and resistance; the MD10KVx table as its first to fourth columns.
 */
public class ChartSample {

    /**
     * Final fields, so a sample is immutable.
     */
    private final String first;
    private final String second;
    private final String third;
    private final String fourth;

    public ChartSample(String first, String second, String third, String fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }

    public String getThird() {
        return third;
    }

    public String getFourth() {
        return fourth;
    }

    /**
     * getRange to getResistance return the same fields as getFirst to getFourth, under the MDxxKVR
     * names.
     */
    public String getRange() {
        return first;
    }

    public String getVoltage() {
        return second;
    }

    public String getCurrent() {
        return third;
    }

    public String getResistance() {
        return fourth;
    }
}
