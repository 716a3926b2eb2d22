/*
 * Exercises AsuraSDL's audio track and the system sound checks. audioInit makes the AudioTrack
 * kept in the static s_xAudioTrack and returns the buffer the engine fills: a short[] for 16-bit
 * and a byte[] for 8-bit. audioPause, audioWriteByteBuffer and audioQuit act on that track, and
 * quit clears the field. The mute test sets ringer mode and headset state on the AudioManager.
 */
package com.velsatia.asura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

public class AsuraSDLTest extends AsuraTestCase
{
    private static AudioTrack track()
    {
        return ReflectionHelpers.getStaticField(AsuraSDL.class, "s_xAudioTrack");
    }

    @Test
    public void audioBufferHoldsFramesTimesChannelsAndTheTrackPlaysPausesAndQuits() throws InterruptedException
    {
        // The minimum buffer in bytes, over 4 bytes per 16-bit stereo frame, rounded up by the +3.
        int iMinFrames = (AudioTrack.getMinBufferSize(22050, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT) + 3) / 4;
        short[] asBuffer = (short[]) AsuraSDL.audioInit(22050, true, true, 64);
        // Two shorts per frame times the larger of the 64 frames asked for and the minimum. For
        // example, a 4000-byte minimum gives 1000 frames and a 2000-short buffer.
        assertEquals(2 * Math.max(64, iMinFrames), asBuffer.length);
        // Robolectric's AudioTrack takes no short[] writes (it answers 0 for ever), so only byte writes are tried.
        // The audio thread starts the track.
        assertTrue(waitFor(() -> track().getPlayState() == AudioTrack.PLAYSTATE_PLAYING));
        AsuraSDL.audioPause(true);
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track().getPlayState());
        AsuraSDL.audioPause(false);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track().getPlayState());
        AsuraSDL.audioQuit();
        assertNull(track());

        // Mono 8-bit takes one byte per frame, so 100000 frames give 100000 bytes.
        byte[] abBuffer = (byte[]) AsuraSDL.audioInit(8000, false, false, 100000);
        assertEquals(100000, abBuffer.length);
        int[] aiWritten = {0};
        ShadowAudioTrack.OnAudioDataWrittenListener xListener = (t, b, f) -> aiWritten[0] += b.length;
        ShadowAudioTrack.addAudioDataListener(xListener);
        // The listener adds up every byte the track received, so 100000 means the whole buffer was
        // written, whatever the number of writes.
        AsuraSDL.audioWriteByteBuffer(abBuffer);
        ShadowAudioTrack.removeAudioDataListener(xListener);
        assertEquals(100000, aiWritten[0]);
        AsuraSDL.audioQuit();
        // Pausing after quit does nothing.
        AsuraSDL.audioPause(true);
    }

    @Test
    public void soundIsMutedBySilentOrVibrateUnlessAHeadsetIsOnAndExternalMusicFollowsTheAudioManager()
    {
        AudioManager xAudio = (AudioManager) Asura.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        xAudio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        assertFalse(AsuraSDL.isSoundMutedBySystem());
        // Vibrate mutes like silent, but a wired headset unmutes.
        xAudio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertTrue(AsuraSDL.isSoundMutedBySystem());
        xAudio.setWiredHeadsetOn(true);
        assertFalse(AsuraSDL.isSoundMutedBySystem());

        // External music follows the AudioManager's music-active flag.
        assertFalse(AsuraSDL.isExternalMusicPlaying());
        shadowOf(xAudio).setIsMusicActive(true);
        assertTrue(AsuraSDL.isExternalMusicPlaying());
    }
}
