/*
 * Loads the native libraries when the class initialises and declares the native text-entity
 * lookup; a failed load is only logged.
 */
package com.dorratro;

import android.util.Log;

public class DorratroCore {
	static {
		try {
			System.loadLibrary("dorratro_common");
			System.loadLibrary("dorratro");
		} catch (UnsatisfiedLinkError ule) {
			Log.e("JNI", "WARNING: Could not load libkikin.so");
		}
	};
	public static native Range nativeGetTextEntity(String touchedWord, 
			int offsetTouchStart, int offsetTouchEnd, String text);



}
