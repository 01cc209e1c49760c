/*
 * Mutable holder for one meter's state as decoded by the protocol parser: mode, range and a flag
 * array, plus date, enabled and index fields that callers set.
 */
package com.soldarix.protocol.meter;

import java.util.Date;

public class Reading {
    private int mode = 0;
    private int range = 0;
    private int value = 0;
    /**
     * Both indexes stay -1 until a caller sets them.
     */
    private int firstIndex = -1;
    private int lastIndex = -1;
    private long tick = 0L;
    private Date date;
    private boolean enabled = false;
    private boolean[] flags;

    public Reading() {
    }

    public int getValue() {
        return this.value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setFlags(boolean[] flags) {
        this.flags = flags;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * With no flags set yet, a 16-entry all-false array is created, so any index from 0 to 15
     * reads false. After setFlags, the valid range is the length of the array passed in, and an
     * index past it throws.
     */
    public boolean isFlagSet(int index) {
        if (this.flags == null) {
            this.flags = new boolean[16];
        }

        return this.flags[index];
    }

    public int getMode() {
        return this.mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getRange() {
        return this.range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public Date getDate() {
        return this.date;
    }

    public void setFirstIndex(int index) {
        this.firstIndex = index;
    }

    public int getFirstIndex() {
        return this.firstIndex;
    }

    public void setLastIndex(int index) {
        this.lastIndex = index;
    }

    public int getLastIndex() {
        return this.lastIndex;
    }
}
