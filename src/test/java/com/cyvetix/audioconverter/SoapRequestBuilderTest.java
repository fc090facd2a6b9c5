/*
 * Checks the text SoapRequestBuilder produces. beginElement opens elements that endElement closes
 * innermost first, while writeElement writes a complete leaf and leaves the open elements alone.
 * The builder's calls chain, and toString gives the XML built so far.
 */
package com.cyvetix.audioconverter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoapRequestBuilderTest {

    @Test
    public void nestedElementsCloseInnermostFirstAndWriteElementLeavesThemOpen() {
        String xml = new SoapRequestBuilder().beginEnvelope("http://tempuri.org")
                .beginElement("Outer").beginElement("Inner").writeElement("a", "1").endElement()
                .writeElement("b", "2").endElement().endEnvelope().toString();
        // The namespace passed without a trailing slash appears with one in the tem declaration.
        assertEquals("<soapenvm:Envelope xmlns:soapenvm=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:tem=\"http://tempuri.org/\"><soapenvm:Header/><soapenvm:Body>"
                + "<tem:Outer><tem:Inner><tem:a>1</tem:a></tem:Inner><tem:b>2</tem:b></tem:Outer>"
                + "</soapenvm:Body></soapenvm:Envelope>", xml);
    }

    @Test
    public void writeElementEscapesItsText() {
        // No envelope is needed: writeElement alone produces a bare fragment, with &, < and >
        // escaped in the text.
        assertEquals("<tem:fileName>a&amp;b &lt;1&gt;.wav</tem:fileName>",
                new SoapRequestBuilder().writeElement("fileName", "a&b <1>.wav").toString());
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void endElementWithNothingOpenThrows() {
        // The second endElement has no open element left, so it throws IndexOutOfBoundsException.
        new SoapRequestBuilder().beginElement("x").endElement().endElement();
    }
}
