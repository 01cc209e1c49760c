package com.soldarix.bluelogg.controller2;

/**
 * One row of the results table, its values already formatted for display.
 */
public class Measurement {
    /**
     * The fields are public and not final, so a row can be edited in place after it is built.
     */
    public String elapsed;
    public String resistance;
    public String resistanceComp;
    public String temperature;
    public String current;

    public Measurement(String elapsed, String resistance, String resistanceComp, String temperature, String current) {
        this.elapsed = elapsed;
        this.resistance = resistance;
        this.resistanceComp = resistanceComp;
        this.temperature = temperature;
        this.current = current;
    }
}
