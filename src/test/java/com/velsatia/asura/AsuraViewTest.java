/*
 * Drives the activity's GL renderer by hand through surface creation, a resize to 480 by 800 and
 * two frames, and checks that the engine sees each call in order and that a back press leads the
 * next frame to finish the activity.
 */
package com.velsatia.asura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AsuraViewTest extends AsuraTestCase
{
    @Test
    public void rendererInitialisesOnSurfaceChangeAndStepsEachFrameUntilTheEngineStops()
    {
        GLSurfaceView.Renderer xRenderer = renderer(m_xActivity);
        ShadowLog.clear();
        xRenderer.onSurfaceCreated(GL, null);
        xRenderer.onSurfaceChanged(GL, 480, 800);
        xRenderer.onDrawFrame(GL);
        assertFalse(m_xActivity.isFinishing());

        m_xActivity.onBackPressed();
        // The back press itself only reaches the engine, and the activity is found finishing after
        // the following step, so a frame is drawn before isFinishing is checked.
        xRenderer.onDrawFrame(GL);
        assertTrue(m_xActivity.isFinishing());
        assertEquals(Arrays.asList("AsuraLib.onSurfaceCreated", "AsuraLib.init 480 800", "AsuraLib.step",
                                   "AsuraLib.onBackPressed", "AsuraLib.step"),
                     engine());
    }
}
