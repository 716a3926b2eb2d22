/*
 * Plugs this project's Android resource IDs and library name into the shared engine configuration
 * by assigning fields inherited from AsuraConfig in the constructor. The values take effect only
 * once an instance is built, either directly or through create().
 */
package com.velsatia.asura.project;

import com.velsatia.asura.AsuraConfig;
import com.velsatia.guns4hire.R;

public class ProjectConfig extends AsuraConfig
{
	/**
	 * Factory that returns the project-specific configuration typed as the base AsuraConfig, so
	 * callers depend only on the base type.
	 */
	public static final AsuraConfig create()
	{
		return new ProjectConfig();
	}

	public ProjectConfig()
	{
		// Splash dialog style, layout and the ID of its message view.
		s_iSplashDialogStyle						= R.style.splash_dialog;
		s_iSplashDialogLayout						= R.layout.splash_dialog;
		s_iSplashDialogMessageID					= R.id.Message;
		
		s_iFMVLayout								= R.layout.fmv_player;
		s_iFMVSurfaceID								= R.id.surface;
		
		// Layout and view IDs, then string IDs, for the Google Play expansion APK download screen.
		s_iGooglePlayExpansionAPKLayout				= R.layout.googleplay_expansionapk_layout;
		s_iGooglePlayExpansionAPKLayoutIDDownloadProgress = R.id.downloadProgress;
		s_iGooglePlayExpansionAPKLayoutIDProgressBar = R.id.progressBar;
		s_iGooglePlayExpansionAPKLayoutIDAppText = R.id.appText;
		s_iGooglePlayExpansionAPKLayoutIDStatusText = R.id.statusText;
		s_iGooglePlayExpansionAPKLayoutIDProgressAsFraction = R.id.progressAsFraction;
		s_iGooglePlayExpansionAPKTextIDDownloadingInternalAssets = R.string.text_downloading_internal_assets;
		s_iGooglePlayExpansionAPKTextIDRetry		= R.string.text_retry;
		s_iGooglePlayExpansionAPKTextIDQuit			= R.string.text_quit;
		s_iGooglePlayExpansionAPKTextIDDownloadFailed = R.string.text_download_failed;
		s_iGooglePlayExpansionAPKTextIDDownloadFailDescription = R.string.text_download_fail_description;
		s_iGooglePlayExpansionAPKTextIDWiFiDisabled	= R.string.text_wifi_disabled;
		s_iGooglePlayExpansionAPKTextIDPausedCellular	= R.string.text_paused_cellular;
		s_iGooglePlayExpansionAPKTextIDWiFiSettings	= R.string.text_wifi_settings;
		s_iGooglePlayExpansionAPKTextIDResumeDownload= R.string.text_resume_download;
		
		// Plain string rather than a resource ID, unlike the other values set here.
		s_szLibrary_Name							= "Jungle_Android";
		
		s_iAlarmTitle								= R.string.alarm_title;
		
		s_iProjectIcon								= R.drawable.icon;
	}
}
