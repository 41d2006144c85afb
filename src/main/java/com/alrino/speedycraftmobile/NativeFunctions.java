/*
 * Declares the native entry point that receives refreshed messaging tokens.
 */
package com.alrino.speedycraftmobile;

public class NativeFunctions {
	
	public static native void onSendRegistrationToServer(String token);

}
