package com.soldarix.bluelogg.records;

import java.util.Date;

/**
 * This class stores the information for a summary entry in the list of the records page
 */
public class RecordSummary {

    /**
     * id is the RECORD_ID and lastChange comes from the stored LAST_CHANGE milliseconds.
     */
    int id;
    String name;
    Date lastChange;
}
