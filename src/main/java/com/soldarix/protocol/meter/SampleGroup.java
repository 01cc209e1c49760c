/*
 * Named list of samples with location text fields that default to empty; the name has no default
 * and stays null until setName.
 */
package com.soldarix.protocol.meter;

import java.util.ArrayList;

public class SampleGroup {
    private String name;
    private String altitude = "";
    private String longitude = "";
    private String accuracy = "";
    private String latitude = "";
    private ArrayList<Sample> samples = new ArrayList<>();

    public SampleGroup() {
    }

    public String getName() {
        return this.name;
    }

    public void addSample(Sample sample) {
        this.samples.add(sample);
    }

    /**
     * Scans the whole list and removes only the last sample whose label matches; for example,
     * labels a, b, a with "a" leave a, b. No match removes nothing, and a null label throws.
     */
    public void removeSample(String label) {
        int position = -1;

        for (int i = 0; i < this.samples.size(); ++i) {
            if (label.equals(this.samples.get(i).getLabel())) {
                position = i;
            }
        }

        if (position > -1) {
            this.samples.remove(position);
        }

    }

    public String getAltitude() {
        return this.altitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccuracy() {
        return this.accuracy;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public String getLongitude() {
        return this.longitude;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    public String getLatitude() {
        return this.latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * Returns the live list, so changes made by callers show up in the group.
     */
    public ArrayList<Sample> getSamples() {
        return this.samples;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    /**
     * On an empty list, get(-1) throws and the catch turns that into null.
     */
    public Sample getLastSample() {
        try {
            return this.samples.get(this.samples.size() - 1);
        } catch (Exception e) {
            return null;
        }
    }
}
