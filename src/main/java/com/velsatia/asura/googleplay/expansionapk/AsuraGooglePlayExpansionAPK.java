/*
 * Tracks the Google Play expansion APK files of the app. downloadExpansionAPK resets the shared
 * static filename lists, fills them from the main and patch versions, and starts either the Google
 * or the HTTP download activity. haveFilesBeenDelivered and validateZipFiles then check those same
 * names on external storage, first for existence and then by CRC32 of every zip entry.
 * mountZipFiles passes the saved main and patch paths to AsuraLib. The download UI methods work on
 * static view references that initialiseDownloadUI sets, so it must run before any of the update
 * methods.
 */
package com.velsatia.asura.googleplay.expansionapk;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.Helpers;
import com.velsatia.asura.Asura;
import com.velsatia.asura.AsuraConfig;
import com.velsatia.asura.AsuraLib;

import java.io.DataInputStream;
import java.io.File;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.CRC32;

class AsuraGooglePlayExpansionAPK {
	
	/**
	 * Full save paths, not bare names; each stays empty when its version passed to
	 * downloadExpansionAPK was not positive.
	 */
	private static String s_xMainFilename = "";
	private static String s_xPatchFilename = "";
	
	/**
	 * Bare expansion file names, which both the delivery check and the CRC validation resolve to
	 * save paths; a non-empty HTTP list selects the HTTP download activity.
	 */
	private static Vector<String> s_xAPKFilenames = new Vector<String>();
	private static Vector<String> s_xHTTPFilenames = new Vector<String>();

	private static View s_xDownloadProgressView;
	private static ProgressBar s_xProgressBar;
	private static TextView s_xProgressFractionText;
	private static TextView s_xStatusText;

	public final static Vector<String> getHTTPFilenames() {
		return s_xHTTPFilenames;
	}

	public static String getMainFilename() {
		return s_xMainFilename;
	}

	public static String getPatchFilename() {
		return s_xPatchFilename;
	}
	
	
	/**
	 * Returns false when storage is not mounted or when any listed file is missing. With storage
	 * mounted and an empty list, it returns true.
	 */
	public static boolean haveFilesBeenDelivered() {
		boolean bResult = false;
		String xExternalStorageState = Environment.getExternalStorageState();
		if ( xExternalStorageState.equals(Environment.MEDIA_MOUNTED ) ) {
			Activity xMainActivity = Asura.getMainActivity();
	
			Iterator<String> xFilenameIterator = s_xAPKFilenames.iterator();
			while (xFilenameIterator.hasNext()) {
				String xFilename = xFilenameIterator.next();
				String xPath = Helpers.generateSaveFileName(xMainActivity, xFilename);
				File xFile = new File(xPath);
				if (!xFile.exists()) {
					return bResult;
				} 
			}
			bResult = true;
		} else {
			Asura.OutputToDebugger.error("*** External storage is not mounted (" + xExternalStorageState + "). ***");
		}
		return bResult;
	}
	
	
	public static boolean validateZipFiles() {
		boolean bSuccess = true;
		try {
			final Activity xMainActivity = Asura.getMainActivity();
			// One 256 KiB buffer is reused for every entry of every file.
			final byte[] axBuffer = new byte[262144];
			Asura.OutputToDebugger.info("AsuraGooglePlayExpansionAPK::validateZipFiles()...");
			
			Iterator<String> iterFilenames = s_xAPKFilenames.iterator();
			while (iterFilenames.hasNext()) {
				String xFilename = iterFilenames.next();
				// The bare name is replaced by its full save path before the zip is opened.
				xFilename = Helpers.generateSaveFileName(xMainActivity, xFilename);
				Asura.OutputToDebugger.info("- Validating \"" + xFilename + "\"...");

				ZipResourceFile xZIPResourceFile = new ZipResourceFile(xFilename);
				ZipResourceFile.ZipEntryRO[] memberEntries = xZIPResourceFile.getAllEntries();

				for (ZipResourceFile.ZipEntryRO entry : memberEntries) {

					// Entries without a CRC are skipped
					if (-1L != entry.mCRC32) {
						long lLength = entry.mUncompressedLength;
	
						CRC32 xCRC = new CRC32();
						DataInputStream xDataInputStream = null;
						try {
							xDataInputStream = new DataInputStream(xZIPResourceFile.getInputStream(entry.mFileName));
	
							while (lLength > 0) {
								// Each read takes the smaller of the remaining length and the
								// buffer size, e.g. an entry of 600000 bytes is read as 262144,
								// 262144 and 75712.
								int iReadLength = (int) ((lLength > axBuffer.length) ? axBuffer.length : lLength);
								xDataInputStream.readFully(axBuffer, 0, iReadLength);
								xCRC.update(axBuffer, 0, iReadLength);
								lLength -= iReadLength;
							}
	
							// The thrown exception reaches the outer catch, so the first bad entry
							// stops validation of every remaining file and makes the method return
							// false.
							if (xCRC.getValue() != entry.mCRC32) {
								throw new SecurityException("CRC does not match for entry: " + entry.mFileName);
							}
						}
						finally {
							if (xDataInputStream != null) {
								xDataInputStream.close();
							}
						}
					}
				}
			}
			
			Asura.OutputToDebugger.info("  ...success!!!");
		} catch (Exception xException) {
			Asura.OutputToDebugger.info("...failed (" + xException.getMessage() + ")");
			xException.printStackTrace();
			// Any failure, including a missing file or an I/O error, yields false rather than an
			// exception.
			bSuccess = false;
		}
		return bSuccess;
	}
	
	
	
	public static void mountZipFiles() {
		// Passes full save paths; a path is the empty string when that file was not requested.
		AsuraLib.setPathsForExpansionAPK( s_xMainFilename, s_xPatchFilename);
	}
	
	
	public static boolean downloadExpansionAPK(int iMainVersion, int iPatchVersion, String xHTTPPath) {
		boolean bResult = true;
	
		Activity xMainActivity = Asura.getMainActivity();
		
		// Clears earlier results so repeated calls do not add names twice.
		s_xAPKFilenames.clear();
		s_xHTTPFilenames.clear();
		s_xMainFilename = "";
		s_xPatchFilename = "";
		
		if (iMainVersion > 0) {
			String xMainFilename = Helpers.getExpansionAPKFileName( xMainActivity, true, iMainVersion );
			Asura.OutputToDebugger.info("*** APK main-file = " + xMainFilename + " ***");
			
			s_xAPKFilenames.add( xMainFilename );
			s_xMainFilename = Helpers.generateSaveFileName(xMainActivity, xMainFilename);

			// An HTTP path is recorded only along with a main file; xHTTPPath must be non-null
			// here. A patch version alone never selects the HTTP activity.
			if ( xHTTPPath.length() > 0 ) {
				s_xHTTPFilenames.add(xHTTPPath);
			}
		} 
		if (iPatchVersion > 0) {
			String xPatchFilename = Helpers.getExpansionAPKFileName( xMainActivity, false, iPatchVersion );
			Asura.OutputToDebugger.info("*** APK patch-file = " + xPatchFilename + " ***");
			
			s_xAPKFilenames.add( xPatchFilename );
			s_xPatchFilename = Helpers.generateSaveFileName(xMainActivity, xPatchFilename);
		} 

		boolean bUseHTTP = !s_xHTTPFilenames.isEmpty();
		Intent xIntent;
		try {
			if (!bUseHTTP) {
				xIntent = new Intent(xMainActivity,AsuraGooglePlayExpansionAPK_GoogleActivity.class);
			}
			else {
				xIntent = new Intent(xMainActivity, AsuraGooglePlayExpansionAPK_HttpActivity.class);
			}
			// True only means the activity was started, not that any download finished.
			xMainActivity.startActivity(xIntent);
		}
		catch (Exception xException) {
			Asura.OutputToDebugger.error( "AsuraGooglePlayAPI::downloadExpansionAPK(): Unable to start expansion APK activity." + xException.getMessage(), xException );
			bResult = false;
		}
	
		return bResult;
	}


	public static void initialiseDownloadUI(Activity xActivity) {
		try {
			xActivity.setContentView(AsuraConfig.getGooglePlayExpansionAPKLayout());
			TextView xAppText = (TextView) xActivity.findViewById(AsuraConfig.getGooglePlayExpansionAPKLayoutIDAppText());
			s_xDownloadProgressView = xActivity.findViewById(AsuraConfig.getGooglePlayExpansionAPKLayoutIDDownloadProgress());
			s_xProgressBar = (ProgressBar) xActivity.findViewById(AsuraConfig.getGooglePlayExpansionAPKLayoutIDProgressBar());
			s_xStatusText = (TextView) xActivity.findViewById(AsuraConfig.getGooglePlayExpansionAPKLayoutIDStatusText());
			s_xProgressFractionText = (TextView) xActivity.findViewById(AsuraConfig.getGooglePlayExpansionAPKLayoutIDProgressAsFraction());
			
			if (xAppText != null) {
				xAppText.setText(AsuraConfig.getAlarmTitle());
			}
			
			// The UI starts with the progress view hidden and the bar indeterminate.
			updateDownloadUIProgressBarVisibility( false, true );
		}
		catch (Exception xException) {
			Asura.OutputToDebugger.error(xException.getMessage());
			xException.printStackTrace();
		}
	}
	
	public static void updateDownloadUIStatusText(int iTextID) {
		// Requires initialiseDownloadUI to have set s_xStatusText first.
		s_xStatusText.setText(iTextID);
	}


	public static void updateDownloadUIProgressBar( long lProgress, long lTotal ) {
		// Values are scaled down by 256 so they fit into the int range of the progress bar
		s_xProgressBar.setMax((int) (lTotal >> 8));
		s_xProgressBar.setProgress((int) (lProgress >> 8));
		
		// The fraction text is optional and stays null when the layout lacks that view.
		if (s_xProgressFractionText != null) {
			s_xProgressFractionText.setText( Helpers.getDownloadProgressString( lProgress, lTotal ) );
		}
	}

	public static void updateDownloadUIProgressBarVisibility( boolean bShowProgress, boolean bIndeterminate ) {
		final int iVisibility = (bShowProgress ? View.VISIBLE : View.GONE);
		// Visibility is set only when it differs from the current value.
		if (s_xDownloadProgressView.getVisibility() != iVisibility) {
			s_xDownloadProgressView.setVisibility(iVisibility);
		}
		s_xProgressBar.setIndeterminate(bIndeterminate);
	}


}
