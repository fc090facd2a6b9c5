/*
 * Plain holder for one output format: an enabled flag plus name, extension, MIME type and
 * description strings. AppSession keeps a list of these, and every field is false or null until
 * its setter runs.
 */
package com.cyvetix.audioconverter;

public class ConverterInfo {
    private boolean enabled;
    private String name, extension, mimeType, description;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
