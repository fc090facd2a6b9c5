/*
 * Builds a SOAP request as XML text by appending to one buffer through chained calls.
 * beginEnvelope writes the envelope, an empty header and an open body, and endEnvelope closes
 * them, so element calls belong between the two. beginElement and endElement share a stack of open
 * names so that each closing tag matches the latest unclosed one. toString returns whatever has
 * been appended so far.
 */
package com.cyvetix.audioconverter;

import java.util.ArrayList;

public class SoapRequestBuilder {
    private StringBuilder buffer;
    /**
     * Names opened by beginElement and not yet closed, in opening order; the last entry is the
     * innermost element.
     */
    private ArrayList<String> openTags;


    public SoapRequestBuilder() {
        this.buffer = new StringBuilder("");
        this.openTags = new ArrayList<String>();
        return;
    }


    public SoapRequestBuilder beginEnvelope(String namespace) {
        this.buffer.append("<soapenvm:Envelope xmlns:soapenvm=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"");
        this.buffer.append(namespace);
        // A "/" is added after the namespace, so "urn:x" becomes xmlns:tem="urn:x/".
        this.buffer.append("/\"><soapenvm:Header/><soapenvm:Body>");
        return this;
    }


    public SoapRequestBuilder endEnvelope() {
        this.buffer.append("</soapenvm:Body></soapenvm:Envelope>");
        return this;
    }


    public SoapRequestBuilder beginElement(String name) {
        this.openTags.add(name);
        this.buffer.append("<tem:");
        this.buffer.append(name);
        this.buffer.append(">");
        return this;
    }


    /**
     * Closes the last opened name and pops it; with no element open, get(-1) throws
     * IndexOutOfBoundsException.
     */
    public SoapRequestBuilder endElement() {
        this.buffer.append("</tem:");
        this.buffer.append(this.openTags.get(this.openTags.size() - 1));
        this.buffer.append(">");
        this.openTags.remove(this.openTags.size() - 1);
        return this;
    }


    /**
     * Writes a complete element without touching the open-element stack, so it can be used at any
     * nesting depth. The text is escaped, so a name such as "a&b.wav" stays the element's text.
     */
    public SoapRequestBuilder writeElement(String name, String text) {
        this.buffer.append("<tem:");
        this.buffer.append(name);
        this.buffer.append(">");
        // "&" is replaced first, because otherwise the "&" inside "&lt;" and "&gt;" would be
        // escaped again into "&amp;lt;".
        this.buffer.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        this.buffer.append("</tem:");
        this.buffer.append(name);
        this.buffer.append(">");
        return this;
    }


    @Override
    public String toString() {
        return this.buffer.toString();
    }
}
