package com.velsatia.asura;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.ViewGroup;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Launches the app as Android does (its manifest's application, then the launcher activity) before
 * each test, and reads what reached the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AsuraTestCase
{
    protected ActivityController<AsuraActivity> m_xController;
    protected AsuraActivity m_xActivity;

    @Before
    public void launch()
    {
        m_xController = Robolectric.buildActivity(AsuraActivity.class).setup();
        m_xActivity = m_xController.get();
    }

    /** A GL that does nothing, for calling the renderer. */
    protected static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> null);

    /** The renderer of the activity's GL view: GL does not render here, so tests call it as the GL thread would. */
    protected static GLSurfaceView.Renderer renderer(Activity xActivity)
    {
        return ReflectionHelpers.getField(((ViewGroup) xActivity.findViewById(android.R.id.content)).getChildAt(0), "mRenderer");
    }

    /** The engine stand-in's log lines, oldest first, less the debug-flag reads that every log makes. */
    protected static List<String> engine()
    {
        List<String> xLines = new ArrayList<String>();
        for (ShadowLog.LogItem xItem : ShadowLog.getLogsForTag("AsuraEngine"))
        {
            if (!xItem.msg.equals("AsuraLib.isDebugOutputEnabled"))
            {
                xLines.add(xItem.msg);
            }
        }
        return xLines;
    }

    /** Whether the app logged (tag "Asura") a line that holds the text. */
    protected static boolean logged(String szText)
    {
        for (ShadowLog.LogItem xItem : ShadowLog.getLogsForTag("Asura"))
        {
            if (xItem.msg.contains(szText))
            {
                return true;
            }
        }
        return false;
    }

    /** Sets which networks are connected, with the type names that Android gives them. */
    protected static void network(boolean bWifi, boolean bMobile)
    {
        ConnectivityManager xConnectivity = (ConnectivityManager) Asura.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean[] abConnected = {bWifi, bMobile};
        int[] aiTypes = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE};
        String[] aszNames = {"WIFI", "MOBILE"};
        for (int i = 0; i < 2; i++)
        {
            NetworkInfo xInfo = ShadowNetworkInfo.newInstance(null, aiTypes[i], 0, true, abConnected[i] ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            ReflectionHelpers.setField(xInfo, "mTypeName", aszNames[i]);
            shadowOf(xConnectivity).setNetworkInfo(aiTypes[i], xInfo);
        }
    }

    protected static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    protected static boolean waitFor(BooleanSupplier xCondition) throws InterruptedException
    {
        for (int i = 0; i < 500 && !xCondition.getAsBoolean(); i++)
        {
            idle();
            Thread.sleep(10);
        }
        idle();
        return xCondition.getAsBoolean();
    }
}
