package com.soldarix.protocol.meter;

import java.util.ArrayList;

public class SampleGroup {
    private String name;
    private String subtitle = "";
    private String source = "";
    private String author = "";
    private String comment = "";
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
     * Removes at most one sample, the last whose label matches; earlier duplicates stay. A null
     * label throws NullPointerException.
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

    public String getSubtitle() {
        return this.subtitle;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuthor() {
        return this.author;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSource() {
        return this.source;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getComment() {
        return this.comment;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public ArrayList<Sample> getSamples() {
        return this.samples;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Returns null for an empty list instead of throwing.
     */
    public Sample getLastSample() {
        try {
            return this.samples.get(this.samples.size() - 1);
        } catch (Exception e) {
            return null;
        }
    }
}
