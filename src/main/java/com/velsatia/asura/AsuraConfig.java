/*
 * Holds the Android resource IDs the platform layer needs for its splash dialog, full-motion video
 * screen, expansion APK download screen, alarms and icon. They are static fields that a project
 * subclass assigns and static getters return. Because the fields are static and shared, they must
 * be assigned before any screen reads them; until then each int reads 0 and the library name reads
 * null. getResource instead looks a name up at run time and needs nothing assigned.
 */
package com.velsatia.asura;

/**
 * Project-specific resource IDs. A project's ProjectConfig extends this class and fills the
 * static fields from its generated R class; the platform layer reads them through the getters.
 */
public class AsuraConfig
{
    /**
     * Splash dialog: its style, its layout, and the ID of the message view within that layout. 0
     * means the project has not set it.
     */
    protected static int    s_iSplashDialogStyle                                    = 0;
    protected static int    s_iSplashDialogLayout                                   = 0;
    protected static int    s_iSplashDialogMessageID                                = 0;

    /**
     * The video screen's layout, and the ID of the surface inside that layout that the video is
     * drawn on.
     */
    protected static int    s_iFMVLayout                                            = 0;
    protected static int    s_iFMVSurfaceID                                         = 0;

    /**
     * The expansion APK download screen. The layout comes first; the LayoutID fields are views
     * found within it, and the TextID fields are the texts it shows. Each keeps 0 until the
     * project assigns it.
     */
    protected static int    s_iGooglePlayExpansionAPKLayout                         = 0;
    protected static int    s_iGooglePlayExpansionAPKLayoutIDDownloadProgress       = 0;
    protected static int    s_iGooglePlayExpansionAPKLayoutIDProgressBar            = 0;
    protected static int    s_iGooglePlayExpansionAPKLayoutIDAppText                = 0;
    protected static int    s_iGooglePlayExpansionAPKLayoutIDStatusText             = 0;
    protected static int    s_iGooglePlayExpansionAPKLayoutIDProgressAsFraction     = 0;
    protected static int    s_iGooglePlayExpansionAPKTextIDDownloadingInternalAssets = 0;
    protected static int    s_iGooglePlayExpansionAPKTextIDRetry                    = 0;
    protected static int    s_iGooglePlayExpansionAPKTextIDQuit                     = 0;
    protected static int    s_iGooglePlayExpansionAPKTextIDDownloadFailed           = 0;
    protected static int    s_iGooglePlayExpansionAPKTextIDDownloadFailDescription  = 0;
    protected static int    s_iGooglePlayExpansionAPKTextIDWiFiDisabled             = 0;
    protected static int    s_iGooglePlayExpansionAPKTextIDPausedCellular           = 0;
    protected static int    s_iGooglePlayExpansionAPKTextIDWiFiSettings             = 0;
    protected static int    s_iGooglePlayExpansionAPKTextIDResumeDownload           = 0;

    /**
     * A String, unlike the other fields, so its unset value is null rather than 0.
     */
    protected static String s_szLibrary_Name                                        = null;

    /**
     * Read through getAlarmTitle and getProjectIcon; both stay 0 unless the project sets them.
     */
    protected static int    s_iAlarmTitle                                           = 0;
    protected static int    s_iProjectIcon                                          = 0;

    /**
     * Looks a resource of this app up by type and name, e.g. ("drawable", "icon"). Returns -1 when
     * there is no such resource.
     */
    public static int getResource( String xType, String xName )
    {
        // getIdentifier takes name, type, then package, the reverse of this method's
        // type-then-name order. It returns 0 for an unknown name. 0 is never a valid resource ID,
        // so mapping it to -1 loses no real resource. Example: ("drawable", "icon") looks up
        // drawable/icon in Asura's package.
        int iID = Asura.getResources().getIdentifier( xName, xType, Asura.getPackageName() );
        return iID == 0 ? -1 : iID;
    }

    /**
     * Plain getters. Each returns whatever a subclass stored, or 0 when it stored nothing, so a
     * caller can treat 0 as "not configured".
     */
    public static int getProjectIcon()                                          { return s_iProjectIcon; }
    public static int getAlarmTitle()                                           { return s_iAlarmTitle; }
    public static int getGooglePlayExpansionAPKLayout()                         { return s_iGooglePlayExpansionAPKLayout; }
    public static int getGooglePlayExpansionAPKLayoutIDDownloadProgress()       { return s_iGooglePlayExpansionAPKLayoutIDDownloadProgress; }
    public static int getGooglePlayExpansionAPKLayoutIDProgressBar()            { return s_iGooglePlayExpansionAPKLayoutIDProgressBar; }
    public static int getGooglePlayExpansionAPKLayoutIDAppText()                { return s_iGooglePlayExpansionAPKLayoutIDAppText; }
    public static int getGooglePlayExpansionAPKLayoutIDStatusText()             { return s_iGooglePlayExpansionAPKLayoutIDStatusText; }
    public static int getGooglePlayExpansionAPKLayoutIDProgressAsFraction()     { return s_iGooglePlayExpansionAPKLayoutIDProgressAsFraction; }
    public static int getGooglePlayExpansionAPKTextIDDownloadingInternalAssets(){ return s_iGooglePlayExpansionAPKTextIDDownloadingInternalAssets; }
    public static int getGooglePlayExpansionAPKTextIDRetry()                    { return s_iGooglePlayExpansionAPKTextIDRetry; }
    public static int getGooglePlayExpansionAPKTextIDQuit()                     { return s_iGooglePlayExpansionAPKTextIDQuit; }
    public static int getGooglePlayExpansionAPKTextIDDownloadFailed()           { return s_iGooglePlayExpansionAPKTextIDDownloadFailed; }
    public static int getGooglePlayExpansionAPKTextIDDownloadFailDescription()  { return s_iGooglePlayExpansionAPKTextIDDownloadFailDescription; }
    public static int getGooglePlayExpansionAPKTextIDWiFiDisabled()             { return s_iGooglePlayExpansionAPKTextIDWiFiDisabled; }
    public static int getGooglePlayExpansionAPKTextIDPausedCellular()           { return s_iGooglePlayExpansionAPKTextIDPausedCellular; }
    public static int getGooglePlayExpansionAPKTextIDWiFiSettings()             { return s_iGooglePlayExpansionAPKTextIDWiFiSettings; }
    public static int getGooglePlayExpansionAPKTextIDResumeDownload()           { return s_iGooglePlayExpansionAPKTextIDResumeDownload; }
}
