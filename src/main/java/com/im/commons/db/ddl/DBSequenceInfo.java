/*
 * Holds the description of one database sequence as strings that are set once in the constructor
 * and read through getters.
 */
package com.im.commons.db.ddl;

import java.io.Serializable;

/**
 * Information about a sequence.
 */
public class DBSequenceInfo implements Serializable {

    /**
     * All values are kept exactly as given, numeric bounds included, so no parsing or range checks
     * happen here.
     */
    private final String type, sequenceName, minValue, maxValue, lastValue, increment;

    public DBSequenceInfo(String type, String sequenceName, String minValue,
            String maxValue, String lastValue, String increment) {
        this.type = type;
        this.sequenceName = sequenceName;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.lastValue = lastValue;
        this.increment = increment;
    }

    public String getType() {
        return type;
    }

    public String getIncrement() {
        return increment;
    }

    public String getLastValue() {
        return lastValue;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public String getMinValue() {
        return minValue;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    @Override
    public String toString() {
        // Shows only the name; the type and the numeric values are left out.
        return "Sequence: Name=" + sequenceName;
    }
}
