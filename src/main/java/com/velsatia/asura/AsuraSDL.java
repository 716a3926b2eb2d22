/*
 * Connects native audio code to an Android AudioTrack. audioInit works out a buffer size and
 * creates a streaming track. It then starts a top-priority thread that begins playback and hands
 * control to nativeRunAudioThread, and returns an array of shorts or bytes sized to that buffer.
 * The write methods push a filled array into the track and keep retrying until it is all accepted
 * or an error occurs. audioQuit waits for the native loop to return before stopping the track. The
 * last two methods query the system AudioManager.
 */
package com.velsatia.asura;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AsuraSDL
{
	/**
	 * Holds the Java-side Audio Interface.
	 */
	private static AudioTrack s_xAudioTrack;
	private static Thread s_xAudioThread;
	private static boolean s_bHasAudioFocus;
	private static Object s_xBuffer;
	
	/// Native Interface
	public static native void nativeRunAudioThread();

	// Audio Interface
	public static Object audioInit(int sampleRate, boolean is16Bit, boolean isStereo, int desiredFrames) 
	{
		int channelConfig = isStereo ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
	    int audioFormat = is16Bit ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
	    // Bytes per frame are channels times bytes per sample: stereo 16-bit gives 4, mono 8-bit
	    // gives 1.
	    int frameSize = (isStereo ? 2 : 1) * (is16Bit ? 2 : 1);

	    Asura.OutputToDebugger.info("SDL audio: wanted " + (isStereo ? "stereo" : "mono") + " " + (is16Bit ? "16-bit" : "8-bit") + " " + (sampleRate / 1000.0f) + "kHz, " + desiredFrames + " frames buffer");

		// Let the user pick a larger buffer if they really want -- but ye
		// gods they probably shouldn't, the minimums are horrifyingly high
		// latency already
		desiredFrames = Math.max(desiredFrames, (AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat) + frameSize - 1) / frameSize);

		// The track buffer is set in bytes. The frame count above is at least the platform
		// minimum, rounded up to whole frames: a 7001-byte minimum with 4-byte frames gives
		// (7001+3)/4 = 1751 frames, or 7004 bytes.
		s_xAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, desiredFrames * frameSize, AudioTrack.MODE_STREAM);

		audioStartThread();

		Asura.OutputToDebugger.info("SDL audio: got " + ((s_xAudioTrack.getChannelCount() >= 2) ? "stereo" : "mono") + " " + ((s_xAudioTrack.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) ? "16-bit" : "8-bit") + " " + (s_xAudioTrack.getSampleRate() / 1000.0f) + "kHz, " + desiredFrames + " frames buffer");

		if (is16Bit) 
		{
			// The length counts samples, not frames: 1751 stereo frames give 3502 shorts. For
			// 8-bit output each sample is one byte.
			s_xBuffer = new short[desiredFrames * (isStereo ? 2 : 1)];
		} else 
		{
			s_xBuffer = new byte[desiredFrames * (isStereo ? 2 : 1)];
		}
		return s_xBuffer;
	}
	
	public static void audioStartThread() {
	    s_xAudioThread = new Thread(new Runnable() 
	    {
		    @Override
		    public void run() 
		    {
		        // Playback starts on this thread just before the native loop takes it over, so
		        // whatever that loop writes is played.
		        s_xAudioTrack.play();
		        nativeRunAudioThread();
		    }
	    });

	    s_xAudioThread.setPriority(Thread.MAX_PRIORITY);
	    s_xAudioThread.start();
	}

	/**
	 * Does nothing when no track exists. Resuming only calls play() if the track is not already
	 * playing.
	 */
	public static void audioPause(boolean bPause) {
		if (s_xAudioTrack != null)
		{
			if( bPause )
			{
				s_xAudioTrack.pause();
			}
			else
			{
				if ( s_xAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING )
				{
					s_xAudioTrack.play();
				}
			}
		}
	}
	
	public static void audioWriteShortBuffer(short[] buffer) 
	{
		// write() may accept fewer samples than offered, so the offset advances by the count
		// returned until the whole array is in. A zero return sleeps 1 ms and retries, and an
		// interrupt is ignored. A negative return logs and drops the rest of the array.
		for (int i = 0; i < buffer.length; ) 
		{
			int result = s_xAudioTrack.write(buffer, i, buffer.length - i);
			if (result > 0) 
			{
				i += result;
			} 
			else if (result == 0) 
			{
				try 
				{
			        Thread.sleep(1);
			    } catch(InterruptedException e) {
			    }
			} 
			else 
			{
				Asura.OutputToDebugger.warn("SDL audio: error return from write(short)");
				return;
			}
		}
	}

	public static void audioWriteByteBuffer(byte[] buffer) 
	{
		// Same retry loop as the short version, but for 8-bit samples.
		for (int i = 0; i < buffer.length; )
		{
			int result = s_xAudioTrack.write(buffer, i, buffer.length - i);
			if (result > 0) 
			{
				i += result;
			} 
			else if (result == 0) 
			{
				try 
				{
			        Thread.sleep(1);
			    } catch(InterruptedException e) {
			    }
			} 
			else 
			{
				Asura.OutputToDebugger.warn("SDL audio: error return from write(short)");
				return;
			}
		}
	}

	public static void audioQuit() 
	{
		if (s_xAudioThread != null)
		{
			try 
			{
				// join() returns only once nativeRunAudioThread has returned, so the native loop
				// has to end first or this call keeps waiting.
				s_xAudioThread.join();
			} catch(Exception e) 
			{
				Asura.OutputToDebugger.info("Problem stopping audio thread: " + e);
			}
			s_xAudioThread = null;
		}

		if (s_xAudioTrack != null)
		{
			// The track is stopped only after the thread has ended, so the native loop is no
			// longer writing to it.
			s_xAudioTrack.stop();
			s_xAudioTrack = null;
		}
	}
	
	public static boolean isSoundMutedBySystem()
	{
		AudioManager xAM = (AudioManager)Asura.getAppContext().getSystemService(Context.AUDIO_SERVICE);
		boolean bHeadsetIsPluggedIn = xAM.isWiredHeadsetOn();
		boolean bBluetoothIsOn      = xAM.isBluetoothA2dpOn();
		int     iRingerMode         = xAM.getRingerMode();
		boolean bDeviceIsOnSilent   = iRingerMode == AudioManager.RINGER_MODE_SILENT || iRingerMode == AudioManager.RINGER_MODE_VIBRATE;
		
		// True only when no wired headset and no A2DP output is on, and the ringer is silent or
		// vibrate.
		return !bHeadsetIsPluggedIn && !bBluetoothIsOn && bDeviceIsOnSilent;
	}
	
	public static boolean isExternalMusicPlaying()
	{
		AudioManager xAM = (AudioManager)Asura.getAppContext().getSystemService(Context.AUDIO_SERVICE);
		return xAM.isMusicActive();
	}
}
