/*
 * Pairs a display label with a stored value; AppSession keeps lists of these for format options
 * and languages.
 */
package com.cyvetix.audioconverter;

public class LabelValue {
    private String label;
    private String value;

    public LabelValue() {}

    public LabelValue(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
