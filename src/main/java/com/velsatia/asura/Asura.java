/*
 * Acts as one static hub between the Android app and the AsuraLib code. It holds the application
 * and main activity, which setApplication and setMainActivity must store before most methods work.
 * Dialogs, toasts, store pages, links and mail are posted to the main activity's UI thread, and
 * one alert dialog at a time is tracked so a new one can replace it. getAPKAssets builds an
 * ordered chain of asset lookups from the base APK and an optional companion assets package, and
 * getAssetDescriptor searches that chain. The rest reports device, memory, locale and network
 * details, and shows an assert dialog whose answer is kept in shared state that callers poll.
 */
package com.velsatia.asura;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Vector;

@SuppressWarnings("unused")
public class Asura
{
    /**
     * Answer codes for the assert dialog. Invalid means the user has not answered yet; Retry is
     * what the "Break" button sets.
     */
    private static final int s_iAssertResponse_Invalid = 999;
    private static final int s_iAssertResponse_IgnoreOnce = 0;
    private static final int s_iAssertResponse_IgnoreAll = 1;
    private static final int s_iAssertResponse_Retry = 2;
    private static final int s_iAssertResponse_DisableAsserts = 3;

    public static final int s_iTEXTPAGE_MENU = 3347807;
    public static final int s_iTEXTPAGE_CUTSCENE = 633515914;

    // Active dialog
    private static AlertDialog      	s_xAlertDialog    		      = null;


    // Application and main activity
    private static AsuraApplication	  s_xApplication                        = null;
    /**
     * Used to post work to the UI thread, show toasts, start intents and read display metrics, so
     * it must be set before any of these are called.
     */
    private static Activity           s_xMainActivity                       = null;
    /**
     * requestAssertResponse resets this to Invalid, and the dialog's handlers replace it once the
     * user answers.
     */
    private static int                s_iCurrentAssertResponse              = s_iAssertResponse_Invalid;
    /**
     * Searched in registration order and the first hit wins, so getAPKAssets' order makes the base
     * APK take priority over the companion package.
     */
    private static Vector<AsuraAssetFileDescriptorAccessor> s_xAssetFileDescriptorAccessors = new Vector<AsuraAssetFileDescriptorAccessor>();

    /**
     * -1 means no free-memory reading has been taken yet; the first getAvailableMemory call sets
     * it as the baseline for getUsedMemory.
     */
    private static long               s_liInitialFreeMem                    = -1;
    /**
     * Set on every getExternalAssetsContext call, so it reflects the most recent lookup.
     */
    private static boolean            s_bIsUsingExternalAssetsAPK           = false;

    static final String               xHAS_RUN_GAME_BEFORE                  = "HasRunGameBefore";
    /**
     * -1 means updateTimesAppHasBeenRun has not run yet in this process.
     */
    static int                        s_iTimesAppHasBeenRun                 = -1;

    /**
     * info logs only when AsuraLib reports debug output as enabled, while warn and error always
     * log.
     */
    public static class OutputToDebugger
    {
        public static final String szTAG = "Asura";

        public static void info( String xText )
        {
            if ( AsuraLib.isDebugOutputEnabled() )
            {
                Log.i( szTAG, xText );
            }
        }

        public static void warn( String xText )
        {
            Log.w( szTAG, xText );
        }

        public static void error( String xText )
        {
            Log.e( szTAG, xText == null ? "[NULL]" : xText );
        }

        public static void error( String xText, Throwable xException )
        {
            Log.e( szTAG, xText, xException );
        }
    }

    /**
     * A listener is what makes the dialog cancellable, so with null the back key cannot close it.
     * xTitle must not be null, and an empty title leaves the title bar unset. The icon is found by
     * resource name through AsuraConfig.
     */
    public static AlertDialog.Builder createAlertDialogBuilder( final Activity mainActivity, final String xTitle, final String xMessage, final DialogInterface.OnCancelListener listener )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( mainActivity );

        boolean cancellable = listener != null;
        int iconId = AsuraConfig.getResource( "drawable", "icon" );

        builder.setCancelable( cancellable );
        builder.setOnCancelListener( listener );

        builder.setInverseBackgroundForced( true );

        builder.setIcon( iconId );

        if (xTitle.length() > 0)
        {
            builder.setTitle( xTitle );
        }
        builder.setMessage(xMessage);
        return builder;
    }

    /**
     * Uses cancel rather than dismiss, so any attached cancel listener also runs; the assert
     * dialog's listener relies on this and guards against it.
     */
    private static void dismissAlertDialog()
    {
        if ( s_xAlertDialog != null )
        {
            s_xAlertDialog.cancel();
            s_xAlertDialog = null;
        }
    }

    /**
     * Passes true to runOnUiThread, so any open dialog is dismissed before this one-button dialog
     * is built.
     */
    public static void displayAlertDialog(final Activity xActivity, final String xTitle, final String xMessage, final DialogInterface.OnCancelListener xOnCancel, final String xButtonText, final DialogInterface.OnClickListener xOnClick )
    {
        runOnUiThread(true, new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder xBuilder = createAlertDialogBuilder( xActivity, xTitle, xMessage, xOnCancel );
                xBuilder.setNeutralButton( xButtonText, xOnClick );
                showAlertDialog( xBuilder );
            }
        } );
    }

    /**
     * Same as the one-button form but with positive and negative buttons; it also replaces any
     * open dialog.
     */
    public static void displayAlertDialog(final Activity xActivity, final String xTitle, final String xMessage, final DialogInterface.OnCancelListener xOnCancel, final String xPositiveButtonText, final DialogInterface.OnClickListener xPositiveOnClick, final String xNegativeButtonText, final DialogInterface.OnClickListener xNegativeOnClick)
    {
        runOnUiThread(true, new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder xBuilder = createAlertDialogBuilder( xActivity, xTitle, xMessage, xOnCancel );
                xBuilder.setPositiveButton( xPositiveButtonText, xPositiveOnClick );
                xBuilder.setNegativeButton( xNegativeButtonText, xNegativeOnClick );
                showAlertDialog( xBuilder );
            }
        } );
    }

    /**
     * Passes no cancel listener, so only the OK button closes the popup; its handler also clears
     * the tracked dialog reference.
     */
    public static void displayPopupDialog( String xMessage )
    {
        displayAlertDialog( s_xMainActivity, "", xMessage, null, "OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                dismissAlertDialog();
            }
        } );
    }

    /**
     * Everything goes through OutputToDebugger.info, so nothing shows unless debug output is
     * enabled. Each SDK check guards a Build field added in that API level, and the main activity
     * must already be set.
     */
    public static void displaySystemInfo()
    {
        int iSDKVersion = android.os.Build.VERSION.SDK_INT;
        if ( iSDKVersion >= 1 )
        {
            OutputToDebugger.info( "" + android.os.Build.MODEL + " running Android ver. " + android.os.Build.VERSION.RELEASE + " (SDK: " + android.os.Build.VERSION.SDK_INT + ")" );
        }

        if ( iSDKVersion >= 9 )
        {
            OutputToDebugger.info( "Serial No: " + android.os.Build.SERIAL );
        }

        if ( iSDKVersion >= 4 )
        {
            OutputToDebugger.info( "Primary CPU Instruction set: " + android.os.Build.CPU_ABI );
        }

        if ( iSDKVersion >= 8 )
        {
            OutputToDebugger.info( "Secondary CPU Instruction set: " + android.os.Build.CPU_ABI2 );
        }

        OutputToDebugger.info( "Available Processors: " + Runtime.getRuntime().availableProcessors() );

        DisplayMetrics displayMetrics = new DisplayMetrics();

        DecimalFormat df = new DecimalFormat( "#.#" );
        DecimalFormat df2 = new DecimalFormat( "#.##" );

        s_xMainActivity.getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );
        OutputToDebugger.info( "Screen Resolution: " + displayMetrics.widthPixels + " x " + displayMetrics.heightPixels );

        // Physical size is pixels divided by dots per inch, and the diagonal comes from
        // Pythagoras. For example, 1080 x 1920 at 400 dpi gives 2.7" x 4.8" and a diagonal of
        // sqrt(30.33), about 5.5".
        float xPhysicalSize = displayMetrics.widthPixels / displayMetrics.xdpi;
        float yPhysicalSize = displayMetrics.heightPixels / displayMetrics.ydpi;
        float length = FloatMath.sqrt( xPhysicalSize * xPhysicalSize + yPhysicalSize * yPhysicalSize );
        OutputToDebugger.info( "Screen Size: " + df.format( length ) + "\" (" + df.format( xPhysicalSize ) + "\" x " + df.format( yPhysicalSize ) + "\")" );

        String densityName = "DENSITY_UNKNOWN";
        // Densities not listed here, such as DENSITY_XXHIGH, are logged as DENSITY_UNKNOWN.
        switch ( displayMetrics.densityDpi )
        {
            case DisplayMetrics.DENSITY_LOW: densityName = "DENSITY_LOW"; break;
            case DisplayMetrics.DENSITY_MEDIUM: densityName = "DENSITY_MEDIUM"; break;
            case DisplayMetrics.DENSITY_TV: densityName = "DENSITY_TV"; break;
            case DisplayMetrics.DENSITY_HIGH: densityName = "DENSITY_HIGH"; break;
            case DisplayMetrics.DENSITY_XHIGH: densityName = "DENSITY_XHIGH"; break;
        }
        OutputToDebugger.info( densityName + " => " + displayMetrics.toString() );

        // The ratio is width over height, so a portrait screen gives a value below 1 and matches
        // no named case. It is truncated to hundredths: 16:9 landscape is 1.777…, which becomes
        // 177. Neighbouring values are accepted because a measured dpi can land slightly off.
        float fAspectRatio = xPhysicalSize / yPhysicalSize;
        String xAspectRatio = "Aspect Ratio: " + df2.format( fAspectRatio ) + ":1";
        int iScaleFactor = (int) (fAspectRatio*100.0);
        switch( iScaleFactor )
        {
            case 132:
            case 133: xAspectRatio += " (4:3)"; break;
            case 150: xAspectRatio += " (15:10)"; break;
            case 160: xAspectRatio += " (16:10)"; break;
            case 165:
            case 166:
            case 167: xAspectRatio += " (15:9)"; break;
            case 175: xAspectRatio += " (7:4)"; break;
            case 176:
            case 177:
            case 178: xAspectRatio += " (16:9)"; break;
            case 185: xAspectRatio += " (37:20)"; break;
            case 210: xAspectRatio += " (21:10)"; break;
            case 220: xAspectRatio += " (11:5)"; break;
            case 235: xAspectRatio += " (47:20)"; break;
            case 237: xAspectRatio += " (64:27)"; break;
            case 259: xAspectRatio += " (13:5)"; break;
            case 266:
            case 267: xAspectRatio += " (24:9)"; break;
            case 276: xAspectRatio += " (11:4)"; break;
        }

        OutputToDebugger.info( xAspectRatio );

        // getTotalMemory gives 0 below SDK 16, so the line then reads "0Mb".
        OutputToDebugger.info("Total memory = " + ((getTotalMemory() / 1024) / 1024) + "Mb");
        // If no reading has been taken yet, this getAvailableMemory call also fixes the baseline
        // used by getUsedMemory.
        OutputToDebugger.info("Available memory = " +  ((getAvailableMemory() / 1024) / 1024) + "Mb (low-memory threshold = " + ((getLowMemThreshold() / 1024) / 1024) + "Mb)");
    }

    public static void displayToast(final int iResourceID)
    {
        // The ID is resolved through the main activity's resources, so it must be a string or text
        // resource.
        final CharSequence xText = s_xMainActivity.getResources().getText( iResourceID );
        displayToast( xText );
    }

    /**
     * Passes false so an open dialog stays up. The message is logged with Log.i directly, so it
     * appears even when debug output is disabled.
     */
    public static void displayToast(final CharSequence message)
    {
        runOnUiThread( false, new Runnable()
        {
            @Override
            public void run()
            {
                Log.i( OutputToDebugger.szTAG, message.toString() );
                Toast.makeText( s_xMainActivity, message, Toast.LENGTH_SHORT).show();
            }
        } );
    }

    /**
     * Treats the last path segment as a file name and creates every missing parent directory,
     * outermost first, through recursion. For "/a/b/c.txt" it recurses to "/a", makes "/a", then
     * makes "/a/b". A name with no "/", or only a leading one, creates nothing.
     */
    public static void ensureDirectoryExists( String xFilename )
    {
        int iLastPathSeparator = xFilename.lastIndexOf("/");
        if ( iLastPathSeparator > 0 )
        {
            String xPath = xFilename.substring( 0, iLastPathSeparator );
            File xDir = new File( xPath );
            if ( !xDir.exists() )
            {
                ensureDirectoryExists( xPath );
                xDir.mkdir();
            }
        }
    }

    public static String fixFilename(String xFilename)
    {
        // Lowercases as well as turning backslashes into slashes, so assets must be packaged under
        // lowercase names to be found. Example: "Data\\Tex.PNG" becomes "data/tex.png". The root
        // locale keeps the device's language (such as Turkish) from changing the letters.
        xFilename = xFilename.toLowerCase(Locale.ROOT).replace('\\', '/');
        // On Android the separator is '/', so there this step leaves the string unchanged.
        xFilename = xFilename.replace('/', File.separatorChar);
        return xFilename;
    }

    /**
     * Registers the base APK accessor before the companion one, which sets lookup priority, then
     * passes the three locations to AsuraLib. A missing application or companion package leaves
     * its paths null. This is also the call that sets isUsingExternalAssetsAPK.
     */
    public static void getAPKAssets()
    {
        String xBaseAPKLocation = null;
        String xSaveLocation = null;
        String xExpansionAPKLocation = null;

        Context xAppContext = getApplication();
        if ( xAppContext != null )
        {
            ApplicationInfo xAppInfo = xAppContext.getApplicationInfo();
            xBaseAPKLocation = xAppInfo.sourceDir;
            xSaveLocation = getApplication().getFilesDir().getPath();

            APKAssetFileDescriptorAccessor xApkAccessor = new APKAssetFileDescriptorAccessor( xAppContext );
            registerAssetFileDescriptorAccess( xApkAccessor );
        }

        Context xExpansionContext = getExternalAssetsContext();
        if ( xExpansionContext != null )
        {
	        ApplicationInfo xAppInfo = xExpansionContext.getApplicationInfo();
	        xExpansionAPKLocation = xAppInfo.sourceDir;

	        APKAssetFileDescriptorAccessor xApkAccessor = new APKAssetFileDescriptorAccessor( xExpansionContext );
	        registerAssetFileDescriptorAccess( xApkAccessor );
        }

        AsuraLib.setPaths( xBaseAPKLocation, xExpansionAPKLocation, xSaveLocation );
    }

    /**
     * Wraps one package's AssetManager. Any failure to open a file yields null instead of an
     * exception, so getAssetDescriptor moves on to the next accessor.
     */
    static class APKAssetFileDescriptorAccessor extends AsuraAssetFileDescriptorAccessor
    {
        private AssetManager m_xAssets = null;

        public APKAssetFileDescriptorAccessor(Context xApplicationContext)
        {
            m_xAssets = xApplicationContext.getAssets();
        }

        @Override
        public AssetFileDescriptor getAssetFileDescriptor(String xFilename)
        {
            AssetFileDescriptor xDescriptor = null;
            try
            {
                xDescriptor = m_xAssets.openFd( xFilename );
            }
            catch(Exception e)
            {
            }

            return xDescriptor;
        }
    }

    /**
     * The assert only fires when assertions are enabled; otherwise this can return null before
     * setApplication has run.
     */
    public static AsuraApplication getApplication()
    {
    	assert s_xApplication != null : "Application has not been set";
        return s_xApplication;
    }

    /**
     * The null-safe form of getApplication: it returns null instead of asserting.
     */
    public static Context getAppContext()
    {
        return s_xApplication != null ? s_xApplication.getApplicationContext() : null;
    }

    /**
     * Stays Invalid until the user answers the current assert dialog, so callers poll this after
     * requestAssertResponse.
     */
    public static int getAssertResponse()
    {
        return s_iCurrentAssertResponse;
    }

    /**
     * The name is normalised once, then each accessor is tried in registration order until one
     * returns a descriptor. If none does, an error is logged and null is returned.
     */
    public static AssetFileDescriptor getAssetDescriptor( String xFilename )
    {
        String xFixedFilename = fixFilename( xFilename );
        AssetFileDescriptor xDescriptor = null;

        for ( AsuraAssetFileDescriptorAccessor xAccessor : s_xAssetFileDescriptorAccessors )
        {
            xDescriptor = xAccessor.getAssetFileDescriptor( xFixedFilename );
            if ( xDescriptor != null )
            {
                break;
            }
        }

        if ( xDescriptor == null )
        {
            OutputToDebugger.error( "Unable to retrieve asset descriptor for " + (xFilename == null ? "" : xFilename) );
        }

        return xDescriptor;
    }

    /**
     * Takes a fresh reading from ActivityManager on every call.
     */
    public static long getAvailableMemory()
    {
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo();

        long liFreeMem = memoryInfo.availMem;
        if ( s_liInitialFreeMem == -1 )
        {
            // The first reading is kept as the initial free memory
            s_liInitialFreeMem = liFreeMem;
        }
        return liFreeMem;
    }

    /**
     * Hashes the locale's country, which can be an empty string when the locale has none.
     */
    public static int getCountryCode()
    {
        String xCountry = Locale.getDefault().getCountry();
        return AsuraLib.getHashID( xCountry );
    }

    /**
     * Builds the companion package name from the first three dot-separated segments of this
     * package plus ".assets", so "a.b.c.d" gives "a.b.c.assets". A package name with fewer than
     * three segments throws ArrayIndexOutOfBoundsException, which this catch does not handle.
     * Submission builds skip the lookup, which leaves the flag false.
     */
    public static Context getExternalAssetsContext()
    {
        Context xContext = null;
        if ( s_xApplication != null && !AsuraLib.isSubmissionBuild() )
        {
            try
            {
                String xThisPackage = s_xApplication.getPackageName();
                String[] xPackageElements = xThisPackage.split( "[.]" );
                String xRootPackage = xPackageElements[0] + "." + xPackageElements[1];
                String xRepoPackage = xRootPackage + "." + xPackageElements[2];
                String xAssetPackage = xRepoPackage + ".assets";

                // CONTEXT_IGNORE_SECURITY allows the companion package's context to be loaded
                // regardless of how that package was signed.
                xContext = s_xApplication.createPackageContext( xAssetPackage, Context.CONTEXT_IGNORE_SECURITY );
            }
            catch( PackageManager.NameNotFoundException xException )
            {
                OutputToDebugger.info( "Failed to find package!" );
                xContext = null;
            }
        }
        s_bIsUsingExternalAssetsAPK = xContext != null;
        return xContext;
    }

    public static String getExternalStoragePath()
    {
        String xExternStorageLocation = Environment.getExternalStorageDirectory().getAbsolutePath();
        return xExternStorageLocation;
    }

    public static int getLanguageCode()
    {
        String xLanguage = Locale.getDefault().getLanguage();
        return AsuraLib.getHashID( xLanguage );
    }

    /**
     * The free-memory level at which the system considers itself low on memory.
     */
    public static long getLowMemThreshold()
    {
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo();
        return memoryInfo.threshold;
    }

    public static Activity getMainActivity()
    {
    	assert s_xMainActivity != null : "Main Activity has not been set";
        return s_xMainActivity;
    }

    /**
     * Needs setApplication to have run, and fills a new MemoryInfo on each call.
     */
    @SuppressWarnings("deprecation")
	public static ActivityManager.MemoryInfo getMemoryInfo()
    {
        ActivityManager xActivityManager = (ActivityManager)s_xApplication.getSystemService( Activity.ACTIVITY_SERVICE );
        ActivityManager.MemoryInfo xMemoryInfo = new ActivityManager.MemoryInfo();
        xActivityManager.getMemoryInfo( xMemoryInfo );
        return xMemoryInfo;
    }

    /**
     * Returns 0 for no connection, 1 for Wi-Fi only and 2 whenever a mobile network is connected.
     * With both Wi-Fi and mobile up, it returns 2.
     */
    public static int getNetworkConnectionType()
    {
        boolean bWifi = false;
        boolean bMobile = false;

        ConnectivityManager xConnectivity = (ConnectivityManager) s_xMainActivity.getSystemService( Context.CONNECTIVITY_SERVICE );

        if ( xConnectivity != null )
        {
            NetworkInfo[] xConnectionInfo = xConnectivity.getAllNetworkInfo();

            for ( NetworkInfo xInfo : xConnectionInfo )
            {
                if ( xInfo.isConnected() )
                {
                    if ( xInfo.getTypeName().equalsIgnoreCase( "WIFI" ) )
                    {
                        bWifi = true;
                    }
                    else if( xInfo.getTypeName().equalsIgnoreCase( "MOBILE" ) )
                    {
                        bMobile = true;
                    }
                }
            }
        }

        int iType = 0;
        if ( bMobile )
        {
            iType = 2;
        }
        else if ( bWifi )
        {
            iType = 1;
        }
        return iType;
    }

    /**
     * Throws NullPointerException if the application has not been set, since getAppContext then
     * returns null.
     */
    public static String getPackageName()
    {
        return Asura.getAppContext().getPackageName();
    }

    /**
     * Returns the model and release followed by a newline, ready to join with other text.
     */
    public static String getPhoneDetails()
    {
        String xText = "";
        int iSDKVersion = android.os.Build.VERSION.SDK_INT;
        if ( iSDKVersion >= 1 )
        {
            xText = "" + android.os.Build.MODEL + " running Android ver. " + android.os.Build.VERSION.RELEASE + "\n";
        }
        return xText;
    }

    public static Resources getResources()
    {
        return getAppContext().getResources();
    }

    /**
     * Returns -1 until updateTimesAppHasBeenRun has run.
     */
    static int getTimesAppHasBeenRun()
    {
        return s_iTimesAppHasBeenRun;
    }

    public static long getTotalMemory()
    {
        long liTotalMemory = 0;
        if( android.os.Build.VERSION.SDK_INT >= 16 )
        {
            ActivityManager.MemoryInfo memoryInfo = getMemoryInfo();
            liTotalMemory = memoryInfo.totalMem; // Support not available pre SDK v16.
        }
        return liTotalMemory;
    }

    public static long getUsedMemory()
    {
        // Once a baseline exists, e.g. 800 MB free at start and 650 MB now, this gives 150 MB. It
        // goes negative if more memory is free than at the first reading. The current reading is
        // taken first, so a first call sets the baseline and gives 0.
        long liFreeMem = getAvailableMemory();
        return s_liInitialFreeMem - liFreeMem;
    }

    /**
     * True only for MEDIA_MOUNTED, so read-only mounted storage counts as unavailable.
     */
    public static boolean isExternalStorageAvailable()
    {
        String xState = Environment.getExternalStorageState();
    	boolean bAvailable = xState.equals( Environment.MEDIA_MOUNTED );
    	return bAvailable;
    }

    /**
     * Only meaningful after getAPKAssets or getExternalAssetsContext has run; before that it is
     * false.
     */
    public static boolean isUsingExternalAssetsAPK()
    {
        return s_bIsUsingExternalAssetsAPK;
    }

    /**
     * Opens the store listing through the market: scheme. A failed start, such as no app handling
     * that scheme, is logged rather than thrown.
     */
    public static void openGooglePlay( final String szAppID )
    {
        runOnUiThread( false, new Runnable()
        {
            @Override
            public void run()
            {
                assert szAppID != null && !szAppID.isEmpty() : "Invalid URL String";
                if ( szAppID != null && !szAppID.isEmpty() )
                {
                    Uri uri = Uri.parse( "market://details?id=" + szAppID );
                    Intent intent = new Intent( Intent.ACTION_VIEW, uri );
                    try
                    {
                        s_xMainActivity.startActivity( intent );
                    }
                    catch( Exception e )
                    {
                        OutputToDebugger.error( "Failed to open Google Play to view " + uri.getPath(), e );
                    }
                }
            }
        });
    }

    /**
     * A null or empty URL is ignored without any log; a failed start is logged.
     */
    public static void openURL(final String szURL)
    {
        runOnUiThread( false, new Runnable()
        {
            @Override
            public void run()
            {
                if ( szURL != null && !szURL.isEmpty() )
                {
                    Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( szURL ) );
                    try
                    {
                        s_xMainActivity.startActivity( intent );
                    }
                    catch( Exception e )
                    {
                        OutputToDebugger.error( "Failed to open URL " + szURL, e );
                    }
                }
            }
        });
    }

    /**
     * Finishes only the main activity and does nothing if it has not been set.
     */
    public static void quitApplication()
    {
        if ( s_xMainActivity != null )
        {
            s_xMainActivity.finish();
        }
    }

    /**
     * Appends to the end, so an accessor added later is only consulted after the ones before it
     * miss; the same accessor can be added twice.
     */
    public static void registerAssetFileDescriptorAccess( AsuraAssetFileDescriptorAccessor xAccessor )
    {
        s_xAssetFileDescriptorAccessors.add( xAccessor );
    }

    /**
     * Logs the assert, resets the shared answer to Invalid, then posts a dialog that replaces any
     * open one. Closing with back gives IgnoreOnce, "Ignore All" gives IgnoreAll, "Break" gives
     * Retry, and "Disable All", shown only when allowed, gives DisableAsserts.
     */
    public static void requestAssertResponse( final String xDescription, final String xCondition, String xFile, final int iLine, final boolean bAllowDisableAll )
    {
        // Drops each "../" so the shown path is shorter: "../../src/x.cpp" becomes "src/x.cpp".
        String file = xFile.replace("../", "");

    	final String xMessage = "Condition: " + xCondition + "\n" + "File: " + file + "\n" + "Line: " + iLine;

        OutputToDebugger.error( "-------------------------------------------------------------------------------" );
        OutputToDebugger.error( "Assert Fired..." );
        OutputToDebugger.error( "-------------------------------------------------------------------------------" );
        OutputToDebugger.error( xDescription );
        OutputToDebugger.error( xMessage );
        OutputToDebugger.error( "-------------------------------------------------------------------------------" );

        // Reset before posting, so a caller polling getAssertResponse sees Invalid until the user
        // answers this dialog.
        s_iCurrentAssertResponse = s_iAssertResponse_Invalid;

        runOnUiThread( true, new Runnable()
        {
            @Override
            public void run()
            {
                DialogInterface.OnCancelListener onAlertCancelled = new DialogInterface.OnCancelListener()
                {
                    public void onCancel( DialogInterface dialog )
                    {
                        // Each button handler calls dismissAlertDialog, which cancels the dialog
                        // and so also runs this listener. The check keeps the button's answer from
                        // being overwritten by IgnoreOnce.
                        if ( s_iCurrentAssertResponse == s_iAssertResponse_Invalid )
                        {
                            OutputToDebugger.info( "[assertion once]" );
                            s_iCurrentAssertResponse = s_iAssertResponse_IgnoreOnce;
                        }
                        dismissAlertDialog();
                    }
                };

                AlertDialog.Builder xAlert = createAlertDialogBuilder( s_xMainActivity, xDescription, xMessage, onAlertCancelled );
                xAlert.setCancelable( true );
                xAlert.setNegativeButton( "Ignore All", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        OutputToDebugger.info( "[assertion ignore all]" );
                        s_iCurrentAssertResponse = s_iAssertResponse_IgnoreAll;
                        dismissAlertDialog();
                    }
                });

                xAlert.setNeutralButton( "Break", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        OutputToDebugger.info( "[assertion break]" );
                        s_iCurrentAssertResponse = s_iAssertResponse_Retry;
                        dismissAlertDialog();
                    }
                });

                if ( bAllowDisableAll )
                {
                    xAlert.setPositiveButton( "Disable All", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            OutputToDebugger.info( "[assertion disable all]" );
                            s_iCurrentAssertResponse = s_iAssertResponse_DisableAsserts;
                            dismissAlertDialog();
                        }
                    });
                }

                showAlertDialog( xAlert );
            }
        } );
    }

    private static void runOnUiThread(boolean bReplaceDialog, Runnable xDialogRunnable)
    {
		// A call that shows a dialog dismisses the open one here on the calling thread, before the
		// runnable is posted. This is how a new dialog replaces the old one, since showAlertDialog
		// only overwrites the reference; a toast, URL or mail leaves it open.
		if (bReplaceDialog && s_xAlertDialog != null)
		{
			dismissAlertDialog();
		}
		
    	// Without a main activity the runnable is dropped and never runs.
    	assert s_xMainActivity != null : "Main Activity has not been set!";
        if ( s_xMainActivity != null )
        {
            s_xMainActivity.runOnUiThread( xDialogRunnable );
        }
    }

    /**
     * Runs on the UI thread without closing an open dialog. The address goes into the mailto URI
     * unencoded.
     */
    public static void sendMail(final String xAddress, final String xSubject, final String xBody)
    {
        runOnUiThread( false, new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent( Intent.ACTION_SENDTO );
                intent.setType( "plain/text" );
                try
                {
                    // URLEncoder form-encodes spaces as "+", which mail apps would show literally,
                    // so they become "%20": "Hi there" becomes "Hi+there" and then "Hi%20there".
                    intent.setData( Uri.parse( "mailto:" +  xAddress + "?subject=" + URLEncoder.encode(xSubject, "UTF-8").replace("+", "%20") + "&body=" + URLEncoder.encode(xBody, "UTF-8").replace("+", "%20") ));
                    s_xMainActivity.startActivity( Intent.createChooser( intent, "" ) );
                }
                catch( UnsupportedEncodingException xException )
                {
                    OutputToDebugger.error( "Failed to encode URL data", xException );
                }
            }
        } );
    }

    public static void setApplication( AsuraApplication xApplication )
    {
        s_xApplication = xApplication;
    }

    public static void setMainActivity( Activity xActivity )
    {
        s_xMainActivity = xActivity;
    }

    /**
     * Must run on the UI thread. It overwrites the tracked reference without closing the previous
     * dialog; callers that pass true to runOnUiThread have already dismissed it.
     */
    public static void showAlertDialog(AlertDialog.Builder xBuilder)
    {
        s_xAlertDialog = xBuilder.create();
        s_xAlertDialog.show();
    }

    /**
     * Splits on ';'. String.split drops trailing empty entries, so "a;b;" gives ["a","b"], while
     * "" gives one empty string.
     */
    public static String[] unpackMungedStringArray( String xNativeString )
    {
    	return xNativeString.split( ";" );
    }

    /**
     * Only the first call in a process has any effect. It reads the stored count of earlier runs,
     * defaulting to 0, and stores one more. For example, a stored value of 2 leaves
     * getTimesAppHasBeenRun at 2 and saves 3.
     */
    static void updateTimesAppHasBeenRun()
    {
        if ( s_iTimesAppHasBeenRun == -1 )
        {
            s_iTimesAppHasBeenRun = AsuraSharedPreferences.getIntValue( xHAS_RUN_GAME_BEFORE, 0 );
            AsuraSharedPreferences.setIntValue( xHAS_RUN_GAME_BEFORE, s_iTimesAppHasBeenRun+1 );
        }
    }
}
