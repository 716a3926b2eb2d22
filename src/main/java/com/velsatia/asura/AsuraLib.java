/*
 * Declares the Java entry points into the native Asura_Android library and loads that library once
 * per process. The native methods cover setup (screen size and paths), per-frame key, touch,
 * gravity and step calls, lifecycle events passed on from activities, and lookups such as hash IDs
 * and localised strings. These methods need the library to be loaded first, which
 * loadSystemLibrary() does.
 */
package com.velsatia.asura;

/*
 * 
 * Asura Native Library
 * 
 */


public class AsuraLib
{
	/**
	 * Public and mutable; it defaults to AsuraActivity.
	 */
	public static Class<?> s_xMainActivityClass = AsuraActivity.class;

	// Native Methods	
	public static native String	getProjectName();
	/**
	 * AsuraIAPSystem uses this to turn package names into the integers kept in its comma-separated
	 * purchase lists.
	 */
	public static native int 	getHashID(String pszString);

	public static native String getLocalisedString(int iCategoryID, int iStringID);

	public static native void 	init(int pdmWidth, int pdmHeight);
	public static native void 	setPaths(String pszDocumentDirectory, String pszCacheDirectory, String pszPackagePath);
	public static native void 	setPathsForExpansionAPK(String pszPath, String pszVersion);
	
	public static native boolean setKey(int piKeyCode, boolean pbPressed);
	public static native boolean isDebugOutputEnabled();

	/** defines if this build is a submission build or not */
	public static native boolean isSubmissionBuild();
	public static native void 	setDeviceDownDirection(float pfX, float pfY, float pfZ);
	public static native void 	setTouchInfo(int [] paiID, float[] parX, float[] parY);
	public static native boolean step();

	// Events

	public static native void	onApplicationCreate();
	public static native boolean	onBackPressed();
	public static native void	onCreate();
	public static native void	onDestroy();
	public static native void	onFocusGained();
	public static native void	onFocusLost();
	public static native void	onLowBattery();
	public static native void	onPause();
	public static native void	onRestart();
	public static native void	onResume();
	public static native void	onSaveInstanceState();
	public static native void	onStart();
	public static native void	onStop();
	public static native void	onSurfaceCreated();
	public static native void	onSurfaceDestroyed();

	public static native void	processActivityResult(int iCaller, int iResult); 

	// ----------------------------
	// Library Loading
	// ----------------------------
	// Used to store whether or not the library is currently loaded
    private static boolean  s_bIsSystemLibraryLoaded = false;

    /**
     * If loading throws an Exception, the message goes to stderr and the flag stays false, so a
     * later call tries again. After one success, further calls do nothing.
     */
    public static void loadSystemLibrary()
    {
		if(s_bIsSystemLibraryLoaded == false)
		{
			try
			{
				System.loadLibrary("Asura_Android");
				System.err.println("Native code library '"+"Asura_Android"+"' loaded successfully.\n");

				s_bIsSystemLibraryLoaded = true;
			}
			catch(Exception e)
			{
				System.err.println("Native code library 'Asura_Android' failed to load.\n"+ e);
			}
		}
    }
}
