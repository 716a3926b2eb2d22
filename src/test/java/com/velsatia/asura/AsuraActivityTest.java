/*
 * Robolectric tests of the main activity and controller that AsuraTestCase sets up, comparing the
 * exact engine calls that engine() returns as text lines, so an extra, missing or reordered call
 * fails a test. Clearing ShadowLog first limits engine() to the calls a test's own steps cause.
 */
package com.velsatia.asura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

public class AsuraActivityTest extends AsuraTestCase
{
    @Test
    public void startHandsTheEngineItsEventsInOrderAndCountsTheRunOncePerProcess()
    {
        List<String> xLines = engine();
        String szAPK = Asura.getApplication().getApplicationInfo().sourceDir;
        String szFiles = Asura.getApplication().getFilesDir().getPath();
        // indexOf gives -1 for a missing line, so the chained check needs every event present and
        // each one after the one before; the failure message shows the lines that did arrive.
        int iCreate = xLines.indexOf("AsuraLib.onApplicationCreate");
        // setPaths carries the APK path, a null, then the files directory, joined by spaces.
        int iPaths = xLines.indexOf("AsuraLib.setPaths " + szAPK + " null " + szFiles);
        int iOnCreate = xLines.indexOf("AsuraLib.onCreate");
        int iStart = xLines.indexOf("AsuraLib.onStart");
        int iResume = xLines.indexOf("AsuraLib.onResume");
        assertTrue(xLines.toString(), 0 <= iCreate && iCreate < iPaths && iPaths < iOnCreate && iOnCreate < iStart && iStart < iResume);
        assertSame(m_xActivity, Asura.getMainActivity());

        // A new process reads the stored count and adds one; a second activity in it does not.
        Asura.s_iTimesAppHasBeenRun = -1;
        // A counter of -1 with a stored 4 stands for a fresh process with four earlier runs: the
        // first activity reports 4 and stores 5, and the second must leave both, or the store
        // would read 6.
        AsuraSharedPreferences.setIntValue(Asura.xHAS_RUN_GAME_BEFORE, 4);
        Robolectric.buildActivity(AsuraActivity.class).setup();
        Robolectric.buildActivity(AsuraActivity.class).setup();
        assertEquals(4, Asura.getTimesAppHasBeenRun());
        assertEquals(5, AsuraSharedPreferences.getIntValue(Asura.xHAS_RUN_GAME_BEFORE, 0));
    }

    @Test
    public void lifecycleEventsReachTheEngine()
    {
        ShadowLog.clear();
        m_xController.pause().stop().restart().resume();
        m_xController.saveInstanceState(new android.os.Bundle());
        m_xController.windowFocusChanged(false).windowFocusChanged(true);
        // The broadcast is delivered only when the main looper runs, so idle() comes before the
        // teardown and onLowBattery lands between focus gain and the second pause.
        m_xActivity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle();
        m_xController.pause().stop().destroy();
        assertEquals(Arrays.asList("AsuraLib.onPause", "AsuraLib.onStop", "AsuraLib.onRestart", "AsuraLib.onStart",
                                   "AsuraLib.onResume", "AsuraLib.onSaveInstanceState", "AsuraLib.onFocusLost",
                                   "AsuraLib.onFocusGained", "AsuraLib.onLowBattery", "AsuraLib.onPause", "AsuraLib.onStop",
                                   "AsuraLib.onDestroy"),
                     engine());
    }

    private static MotionEvent touch(int iAction, int[] aiIDs, float... afXY)
    {
        // Builds a MotionEvent from pointer ids and x,y pairs, two values per id, so the pointer
        // at index i gets afXY[2i] and afXY[2i+1]; both precisions are 1 and the other fields are
        // zero.
        MotionEvent.PointerCoords[] axCoords = new MotionEvent.PointerCoords[aiIDs.length];
        for (int i = 0; i < aiIDs.length; i++)
        {
            axCoords[i] = new MotionEvent.PointerCoords();
            axCoords[i].x = afXY[2 * i];
            axCoords[i].y = afXY[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, iAction, aiIDs.length, aiIDs, axCoords, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesGiveTheEngineThePointersThatAreDown()
    {
        ShadowLog.clear();
        m_xActivity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new int[] {0}, 10, 20));
        // Index 1 in the action's index bits marks the second pointer, id 3, as the one going
        // down; both pointers are reported.
        m_xActivity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new int[] {0, 3}, 10, 20, 30, 40));
        m_xActivity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, new int[] {0, 3}, 11, 21, 31, 41));
        // With no index bits the lifted pointer is index 0, id 0, so only id 3 is left, at 31,41.
        m_xActivity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, new int[] {0, 3}, 11, 21, 31, 41));
        m_xActivity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, new int[] {3}, 32, 42));
        assertEquals(Arrays.asList("AsuraLib.setTouchInfo 0:10.0,20.0",
                                   "AsuraLib.setTouchInfo 0:10.0,20.0 3:30.0,40.0",
                                   "AsuraLib.setTouchInfo 0:11.0,21.0 3:31.0,41.0",
                                   "AsuraLib.setTouchInfo 3:31.0,41.0",
                                   "AsuraLib.setTouchInfo"),
                     engine());
    }

    @Test
    public void keysReachTheEngineAndBackGoesToTheEngineFirst()
    {
        ShadowLog.clear();
        // KEYCODE_A is 29, so the engine sees 29 with true on press and false on release.
        m_xActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        m_xActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        m_xActivity.onBackPressed();
        assertEquals(Arrays.asList("AsuraLib.setKey 29 true", "AsuraLib.setKey 29 false", "AsuraLib.onBackPressed"), engine());
        // The engine took back, so Android's own back did not finish the activity.
        assertFalse(m_xActivity.isFinishing());
    }

    @Test
    public void gravityReachesTheEngineInUnitsOfGWithXAndYSwapped()
    {
        SensorManager xSensors = (SensorManager) Asura.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added before a new activity is built, so that activity finds it when it
        // registers for sensor events.
        Sensor xGravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf(xSensors).addSensor(xGravity);
        Robolectric.buildActivity(AsuraActivity.class).setup();
        float fG = SensorManager.GRAVITY_EARTH;

        ShadowLog.clear();
        // Gravity of (0.5g, 0.25g, g) divided by g gives 0.5, 0.25, 1; with x and y swapped the
        // engine gets 0.25 0.50 1.00, printed to two places.
        shadowOf(xSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(xGravity).setValues(new float[] {0.5f * fG, 0.25f * fG, fG}).build());
        // At 180 degrees the same reading arrives with both screen axes negated, -0.25 -0.50,
        // while z stays 1.00.
        shadowOf(Asura.getMainActivity().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        shadowOf(xSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(xGravity).setValues(new float[] {0.5f * fG, 0.25f * fG, fG}).build());
        assertEquals(Arrays.asList("AsuraLib.setDeviceDownDirection 0.25 0.50 1.00", "AsuraLib.setDeviceDownDirection -0.25 -0.50 1.00"), engine());
    }

    @Test
    public void activityResultsAreKeptForTheirRequestCodeAndHandedToTheEngine()
    {
        Intent xRequest = new Intent("com.velsatia.test.REQUEST");
        Intent xData = new Intent().putExtra("RESPONSE_CODE", 0);
        // The request is started first so the shadow holds a pending request with code 77 to match
        // the result against.
        m_xActivity.startActivityForResult(xRequest, 77);
        ShadowLog.clear();
        shadowOf(m_xActivity).receiveResult(xRequest, Activity.RESULT_OK, xData);
        assertSame(xData, AsuraActivityWrapper.retrieveIntentForAPI(77));
        // RESULT_OK is -1, so the engine gets 77 and -1, while the data intent itself stays
        // retrievable by code 77.
        assertEquals("AsuraLib.processActivityResult 77 -1", engine().get(0));
    }
}
