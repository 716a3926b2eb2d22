/*
 * Reads and writes single boolean, float, int and string values by key through Android
 * SharedPreferences. Each getter and setter has a form that uses the file named by szDEFAULT_FILE
 * and a form that takes the file name, which the first forwards to. Every call looks the file up
 * through Asura's main activity in private mode, so that activity must already be available.
 * Setters write through commit(), which blocks until the value is stored and discards its success
 * result.
 */
package com.velsatia.asura;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * non-volatile named preference class
 *
 * support for each of the basic language structures:
 * - bool
 * - int
 * - float
 * - strings
 *
 */

public class AsuraSharedPreferences {
	/**
	 * Shared by every overload without a file-name argument; AsuraIAPSystem's purchase lists are
	 * stored here.
	 */
	private static final String szDEFAULT_FILE = "Asura";

    public static Boolean getBooleanValue(String pxKey, Boolean pxDefaultValue) {
    	return getBooleanValue (szDEFAULT_FILE, pxKey, pxDefaultValue);
    }

    public static Boolean getBooleanValue(String pxPrefsName, String pxKey, Boolean pxDefaultValue) {
    	SharedPreferences xSetting = getSettings(pxPrefsName);
        	
        // The Boolean default is unboxed for getBoolean, so passing null throws
        // NullPointerException.
        Boolean xResult = xSetting.getBoolean(pxKey, pxDefaultValue);
        return xResult;
    }
    
    public static float getFloatValue(String pxKey, float pfDefaultValue) {
    	return getFloatValue(szDEFAULT_FILE, pxKey, pfDefaultValue);
    }

    public static float getFloatValue(String pxPrefsName, String pxKey, float pfDefaultValue) {
	    SharedPreferences xSetting = getSettings(pxPrefsName);
	        	
	    // As with every typed getter here, a key stored under a different type makes
	    // SharedPreferences throw ClassCastException instead of returning the default.
	    return xSetting.getFloat(pxKey, pfDefaultValue);
    }
    
    public static int getIntValue(String pxKey, int piDefaultValue) {
    	return getIntValue(szDEFAULT_FILE, pxKey, piDefaultValue);
    }
    
    public static int getIntValue(String pxPrefsName, String pxKey, int piDefaultValue) {
        SharedPreferences xSetting = getSettings(pxPrefsName);
        	
        return xSetting.getInt(pxKey, piDefaultValue);
    }

    private static SharedPreferences getSettings(String pxPrefsName) {
    	// Each call fetches the preferences again by name; Android hands back the same cached
    	// instance for a given name.
    	SharedPreferences xSetting = Asura.getMainActivity().getSharedPreferences(pxPrefsName, Context.MODE_PRIVATE);
    	return xSetting;
    }
    
    public static String getStringValue(String pxKey, String pxDefaultValue) {
    	return getStringValue(szDEFAULT_FILE, pxKey, pxDefaultValue);
    }


    public static String getStringValue(String pxPrefsName, String pxKey, String pxDefaultValue) {
    	SharedPreferences xSetting = getSettings (pxPrefsName);
        	
        String xResult;   	
        xResult = xSetting.getString(pxKey, pxDefaultValue);
        return xResult;
    }

    public static void setBooleanValue(String pxKey, Boolean pxData) {	
		setBooleanValue(szDEFAULT_FILE, pxKey, pxData);
    }
    
    public static void setBooleanValue(String pxPrefsName, String pxKey, Boolean pxData) {	
		SharedPreferences xSetting = getSettings (pxPrefsName);
		SharedPreferences.Editor xEdit = xSetting.edit();
        	
	    // pxData is unboxed, so a null value throws NullPointerException.
	    xEdit.putBoolean(pxKey, pxData);
	    // commit() writes on the calling thread, so every setter blocks that thread until the
	    // value is persisted.
	    xEdit.commit();
    }

    public static void setFloatValue(String pxKey, float pfData) {	
		setFloatValue(szDEFAULT_FILE, pxKey, pfData);
    }
    
    public static void setFloatValue(String pxPrefsName, String pxKey, float pfData) {	
		SharedPreferences xSetting = getSettings (pxPrefsName);
		SharedPreferences.Editor xEdit = xSetting.edit();
        	
	    xEdit.putFloat(pxKey, pfData);
	    xEdit.commit();
    }

    public static void setIntValue(String pxKey, int piData) {	
		setIntValue(szDEFAULT_FILE, pxKey, piData);
    }
    
    public static void setIntValue(String pxPrefsName, String pxKey, int piData) {	
		SharedPreferences xSetting = getSettings (pxPrefsName);
        SharedPreferences.Editor xEdit = xSetting.edit();
        	
        xEdit.putInt(pxKey, piData);
        xEdit.commit();
    }

    public static void setStringValue(String pxKey, String pxData) {
    	setStringValue(szDEFAULT_FILE, pxKey, pxData);
    }
    
    public static void setStringValue(String pxPrefsName, String pxKey, String pxData) {
        SharedPreferences xSetting = getSettings (pxPrefsName);
        SharedPreferences.Editor xEdit = xSetting.edit();
        	
        // A null pxData makes putString behave like remove(), deleting the key.
        xEdit.putString(pxKey, pxData);
        xEdit.commit();
    }

}
