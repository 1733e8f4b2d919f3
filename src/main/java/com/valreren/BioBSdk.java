package com.valreren;

// Implemented by the activity that BioB reports its events to (BioB casts it to Context).
public interface BioBSdk {
	void eventCallBack(int BioBEvent);
}
