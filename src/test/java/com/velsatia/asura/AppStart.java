package com.velsatia.asura;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host here, Robolectric: the manifest's application, then its launcher
 * activity; runs a few frames as the GL thread would, presses back, and prints what reached the
 * engine. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception
    {
        Intent xLaunch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.velsatia.guns4hire");
        Class<? extends Activity> xLauncher = (Class<? extends Activity>) Class.forName(xLaunch.getComponent().getClassName());
        Activity xActivity = Robolectric.buildActivity(xLauncher, xLaunch).setup().get();

        GLSurfaceView.Renderer xRenderer = AsuraTestCase.renderer(xActivity);
        GL10 xGL = AsuraTestCase.GL;
        xRenderer.onSurfaceCreated(xGL, null);
        xRenderer.onSurfaceChanged(xGL, 1280, 720);
        for (int i = 0; i < 3; i++)
        {
            xRenderer.onDrawFrame(xGL);
        }
        xActivity.onBackPressed();
        xRenderer.onDrawFrame(xGL);

        System.out.println("What reached the engine:");
        for (String szLine : AsuraTestCase.engine())
        {
            System.out.println("  " + szLine);
        }
        System.out.println("Main activity finishing: " + xActivity.isFinishing());
    }
}
