/*
 * Checked exception carrying an IabResult, with the result's message as its own. The constructors
 * taking a response code and message first wrap those in a new IabResult.
 */
package com.cyvetix.audioconverter;

public class IabException extends Exception {
    IabResult result;

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        this.result = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    public IabResult getResult() {
        return this.result;
    }
}
