package com.valreren;

// The values that BioBXML reads from a transaction's XML.
public class MobileExtBioBData {
	public int TransactionID;
}
