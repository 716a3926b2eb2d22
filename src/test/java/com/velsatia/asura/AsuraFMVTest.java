/*
 * Runs the full-motion-video activity the way the engine starts it. play() calls
 * AsuraActivity.playVideo and takes the intent it started. It builds AsuraFMV_Activity from that
 * intent and hands it a 1280 x 720 surface. The tests then call the MediaPlayer callbacks
 * themselves, in the order a real player would. Playback needs prepared, sized and focused;
 * skipping needs a touch after the skip time; completion finishes the activity unless the video
 * loops.
 */
package com.velsatia.asura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class AsuraFMVTest extends AsuraTestCase
{
    @Before
    public void knowEveryVideo()
    {
        // Every data source gets a 1000 ms duration and no preparation delay, which Robolectric's
        // MediaPlayer needs before it accepts a source.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource xSource) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Starts the video as the engine does and creates its surface as the host would. */
    private AsuraFMV_Activity play(String szPath, boolean bLooping)
    {
        // With the 0.5f passed here, a touch at 600 ms on the shadow clock skips the video and an
        // earlier one does not.
        AsuraActivity.playVideo(szPath, bLooping, 0.5f);
        Intent xIntent = shadowOf(m_xActivity).getNextStartedActivity();
        assertEquals(AsuraFMV_Activity.class.getName(), xIntent.getComponent().getClassName());
        AsuraFMV_Activity xPlayer = Robolectric.buildActivity(AsuraFMV_Activity.class, xIntent).setup().get();
        // The host's surface: 1280 x 720, a frame that Robolectric's own holder does not give.
        SurfaceHolder xHolder = new ShadowSurfaceView.FakeSurfaceHolder()
        {
            @Override
            public Rect getSurfaceFrame()
            {
                return new Rect(0, 0, 1280, 720);
            }
        };
        // The holder goes into m_xViewHolder as well as into surfaceCreated, so both reads see the
        // 1280 x 720 frame.
        ReflectionHelpers.setField(xPlayer, "m_xViewHolder", xHolder);
        xPlayer.surfaceCreated(xHolder);
        return xPlayer;
    }

    private static MediaPlayer player(AsuraFMV_Activity xPlayer)
    {
        return ReflectionHelpers.getField(xPlayer, "m_xMediaPlayer");
    }

    @Test
    public void videoPlaysOnceReadySizedAndFocusedAndSkipsOnlyAfterTheSkipTime()
    {
        AsuraFMV_Activity xPlayer = play("Data\\Intro.MP4", false);
        MediaPlayer xMedia = player(xPlayer);
        // Prepared and sized is not enough: playback starts only when the window gains focus.
        xPlayer.onPrepared(xMedia);
        xPlayer.onVideoSizeChanged(xMedia, 1920, 1080);
        assertFalse(xMedia.isPlaying());
        xPlayer.onWindowFocusChanged(true);
        assertTrue(xMedia.isPlaying());

        // Back does not finish the video, and neither does a touch at time 0. The same touch 600
        // ms later does.
        xPlayer.onBackPressed();
        xPlayer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(xPlayer.isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        xPlayer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(xPlayer.isFinishing());
    }

    @Test
    public void videoFinishesOnCompletionUnlessLoopingAndAtOnceWhenTheAssetIsMissing()
    {
        AsuraFMV_Activity xLooping = play("data/intro.mp4", true);
        assertTrue(player(xLooping).isLooping());
        // A looping player ignores completion and stays open.
        xLooping.onCompletion(player(xLooping));
        assertFalse(xLooping.isFinishing());

        AsuraFMV_Activity xOnce = play("data/intro.mp4", false);
        xOnce.onCompletion(player(xOnce));
        assertTrue(xOnce.isFinishing());

        // A missing asset finishes the activity while play() sets it up, before any player
        // callback.
        assertTrue(play("data/missing.mp4", false).isFinishing());
    }
}
