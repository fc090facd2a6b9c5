package com.cyvetix.audioconverter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoapRequestBuilderTest {

    @Test
    public void nestedElementsCloseInnermostFirstAndWriteElementLeavesThemOpen() {
        String xml = new SoapRequestBuilder().beginEnvelope("http://tempuri.org")
                .beginElement("Outer").beginElement("Inner").writeElement("a", "1").endElement()
                .writeElement("b", "2").endElement().endEnvelope().toString();
        assertEquals("<soapenvm:Envelope xmlns:soapenvm=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:tem=\"http://tempuri.org/\"><soapenvm:Header/><soapenvm:Body>"
                + "<tem:Outer><tem:Inner><tem:a>1</tem:a></tem:Inner><tem:b>2</tem:b></tem:Outer>"
                + "</soapenvm:Body></soapenvm:Envelope>", xml);
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void endElementWithNothingOpenThrows() {
        new SoapRequestBuilder().beginElement("x").endElement().endElement();
    }
}
