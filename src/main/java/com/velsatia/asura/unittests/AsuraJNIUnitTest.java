package com.velsatia.asura.unittests;

// This class unit tests the Java-JNI framework.
public class AsuraJNIUnitTest 
{
	/**
	 * Native code must hold the same text for each constant; matches use exact, case-sensitive
	 * compareTo.
	 */
	private static final String xTEST_UTF8_STRING = ("Asura_Android_JNI_String Unit Test (UTF-8)");
	private static final String xTEST_UNICODE_STRING = ("Asura_Android_JNI_String Unit Test (Unicode)"); 
	
	// Return false on failure
	public static boolean testJavaUTF8String() { return testJavaUTF8StringNative(xTEST_UTF8_STRING); }
	private native static boolean testJavaUTF8StringNative(String xString);
	
	// Return false on failure
	public static boolean testJavaUnicodeString() { return testJavaUnicodeStringNative(xTEST_UNICODE_STRING); }
    private native static boolean testJavaUnicodeStringNative(String xString);
    
    // Return false on failure
	public static boolean testReturnedJavaString() 
	{ 
		String xReturn = testReturnedJavaStringNative();

		// A null return from native throws NullPointerException here instead of giving false.
		return xReturn.compareTo(xTEST_UNICODE_STRING) == 0;
	}
	public static native String testReturnedJavaStringNative();
    
	// Return false on failure
	public static boolean testUTF8String(String xString)
	{
		// Called from native with a string it built; true only on an exact match.
		return (xString.compareTo(xTEST_UTF8_STRING) == 0); 
	}
	
	// Return false on failure
	public static boolean testUnicodeCharString(String xString)
	{
		return (xString.compareTo(xTEST_UNICODE_STRING) == 0); 
	}
}
