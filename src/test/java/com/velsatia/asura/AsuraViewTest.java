package com.velsatia.asura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class AsuraViewTest extends AsuraTestCase
{
    private AsuraView view()
    {
        return (AsuraView) ((ViewGroup) m_xActivity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void rendererInitialisesOnSurfaceChangeAndStepsEachFrameUntilTheEngineStops()
    {
        // GL does not render here, so the test calls the renderer as the GL thread would.
        GLSurfaceView.Renderer xRenderer = ReflectionHelpers.getField(view(), "mRenderer");
        GL10 xGL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> null);
        ShadowLog.clear();
        xRenderer.onSurfaceCreated(xGL, null);
        xRenderer.onSurfaceChanged(xGL, 480, 800);
        xRenderer.onDrawFrame(xGL);
        assertFalse(m_xActivity.isFinishing());

        m_xActivity.onBackPressed();
        xRenderer.onDrawFrame(xGL);
        assertTrue(m_xActivity.isFinishing());
        assertEquals(Arrays.asList("AsuraLib.onSurfaceCreated", "AsuraLib.init 480 800", "AsuraLib.step",
                                   "AsuraLib.onBackPressed", "AsuraLib.step"),
                     engine());
    }
}
