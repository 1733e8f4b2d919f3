/*
 * Collects the text inside TransactionID elements during a SAX parse and stores it, parsed as an
 * int, in the MobileExtBioBData given to the constructor, which getBioBData returns once parsing
 * ends.
 */
package com.valreren;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

// SAX handler for a transaction's XML: puts its TransactionID into the object it was given.
public class BioBXML extends DefaultHandler {
	private final MobileExtBioBData bioBData;
	private StringBuilder text;

	public BioBXML(MobileExtBioBData bioBData) {
		this.bioBData = bioBData;
	}

	public MobileExtBioBData getBioBData() {
		return bioBData;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Any start tag resets the buffer, so only text that sits directly in a TransactionID with
		// no child element is kept; for example, " 42 " becomes 42 after the trim.
		text = "TransactionID".equals(localName) ? new StringBuilder() : null;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (text != null) text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (text != null) bioBData.TransactionID = Integer.parseInt(text.toString().trim());
		text = null;
	}
}
