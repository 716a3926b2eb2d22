package com.velsatia.asura;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Full-screen video player. Playback needs three independent events, in any order: the player is
 * prepared, the video size is known, and the window has focus. Each event sets its flag and calls
 * playVideo(), so whichever event comes last starts the video.
 */
public class AsuraFMV_Activity extends Activity implements MediaPlayer.OnBufferingUpdateListener, 
                                                           MediaPlayer.OnCompletionListener, 
                                                           MediaPlayer.OnPreparedListener, 
                                                           SurfaceHolder.Callback, 
                                                           MediaPlayer.OnVideoSizeChangedListener,
                                                           MediaPlayer.OnErrorListener,
                                                           MediaPlayer.OnInfoListener {
	
	// Stores some information
	private int m_iVideoWidth        = 0;
	private int m_iVideoHeight       = 0;
	private MediaPlayer m_xMediaPlayer = null;
	private SurfaceView m_xView = null;
	private SurfaceHolder m_xViewHolder = null;
	private String m_szPath = "";
	private boolean m_bIsLooping = false;
	/**
	 * Defaults to 1000 ms when the intent has no extras. If extras exist but lack the key,
	 * onCreate sets it to 0, so skipping is allowed at once.
	 */
	private long m_liTimeBeforeSkip = 1000; // stored in ms, set in seconds
		
	/**
	 * Set on every start, including a resume, so the skip delay restarts each time playback
	 * resumes.
	 */
	long m_liPlaybackStartTime = 0;
	
	// Extras from our intent
	public static final String szVIDEO_FILE_PATH = "VIDEO_FILE_PATH";
	public static final String szVIDEO_LOOPING = "VIDEO_LOOPING"; // boolean
	public static final String szVIDEO_DISABLE_SKIP_TIME = "TIME_BEFORE_SKIP"; // float (seconds between start and allowing player to skip the video)
	
	private boolean m_bIsSizeSet = false;
	private boolean m_bIsReadyForPlayback = false;
	private boolean m_bHasFocus = false;
	
	/**
	 * initialise() does not reset this, so it survives shutdown() and playback resumes here after
	 * a pause. It stays 0 until the first pause, so the first play starts from the beginning.
	 */
	private int m_iPosition = 0;
	
	
	//
	//
	// Private Methods
	//
	//
	
	private void initialise() {
		// make sure we reinitialise so we wait for data again
		m_iVideoWidth        = 0;
		m_iVideoHeight       = 0;
		m_bIsReadyForPlayback = false;
		m_bIsSizeSet = false;
		m_bHasFocus = false;
	}
	
	/**
	 * @brief attempts to playback the video
	 * 
	 * this method depends on us having the data ready, the surface having focus and a valid size
	 * the first time this is called, movie will start from the beginning.  after that we will
	 * pause and resume from the position via storePosition().
	 */
	private void playVideo() {    	
		// All three flags must be set. Each callback calls this, and only the last one to arrive
		// gets past the check.
		if((m_bIsReadyForPlayback) && (m_bIsSizeSet) && (m_bHasFocus)) {
			try {
				m_xViewHolder.setFixedSize (m_iVideoWidth, m_iVideoHeight);
				m_xMediaPlayer.start ();
				m_liPlaybackStartTime = SystemClock.uptimeMillis();
				
				// Seeks after start(). On the first play the position is 0.
				m_xMediaPlayer.seekTo(m_iPosition);
			}
			catch(Exception xException) {
				// Any failure to start closes the activity instead of leaving a blank screen.
				Asura.OutputToDebugger.error ( "Failed to start Video Playback: " + xException.getMessage(), xException );
				quitActivity();
			}
		}
	}
	  
	/**
	 * @brief gracefully quits the activity, returning to the parent (main) activity
	 */
	
	private void quitActivity () {
		finish();
	}
	
	/**
	 * @brief stops and releases all resources used in media player
	 */
	
	private void shutdown () {
		if(m_xMediaPlayer != null) {
			m_xMediaPlayer.release();
			m_xMediaPlayer = null;
		}
		// Reset flags such that we re-wait for data when we come back
		initialise();
	}
    
	/**
	 * @brief stops the FMV if allowed 
	 */
	
	private void stopFMV() {
		// if it's too early then we won't be able to skip this FMV
		if(SystemClock.uptimeMillis() - m_liPlaybackStartTime > m_liTimeBeforeSkip) {
			// Elapsed time is counted from the latest start in playVideo(). Before the first start
			// the start time is 0, so the elapsed time equals the whole device uptime.
			quitActivity();
		}
	}

    
	//
	//
	// Event Handlers
	//
	//
	
	@Override
	public void onBackPressed () {
		// Does not call super, so back only leaves through stopFMV() and obeys the skip delay.
		stopFMV();
	}
    	
	@Override
    public void onBufferingUpdate(MediaPlayer xMP, int iPercent) {
	}
	
	@Override
    public void onCompletion(MediaPlayer xMP) {
		// Looping is set on the player in surfaceCreated(), so a looping video never finishes the
		// activity here.
		if(m_bIsLooping) {
			// not much we need to do as we are already going to be looping.
		}
		else {
			quitActivity();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Get the resources and then get the view holder for the surface
        setContentView(AsuraConfig.getResource("layout","fmv_player"));
        m_xView = (SurfaceView)findViewById(AsuraConfig.getResource("id","surface"));
        m_xViewHolder = m_xView.getHolder();
        m_xViewHolder.addCallback(this);
        m_xViewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        m_xViewHolder.setKeepScreenOn(true);  
        // Stays null when the intent has no extras, and surfaceCreated() then creates no player.
        m_szPath = null;
        
        // Get the filename of the video file to play
        Bundle xExtras = this.getIntent().getExtras();
        
        if(xExtras != null) {
        	
        	m_szPath = xExtras.getString(szVIDEO_FILE_PATH);
        	assert(m_szPath != null) : "Could not find path for video file to play";
        	
        	m_bIsLooping = xExtras.getBoolean(szVIDEO_LOOPING, false);
        	// Seconds to milliseconds, e.g. 2.5f becomes 2500 ms. A missing key gives 0.
        	m_liTimeBeforeSkip = (long)(xExtras.getFloat(szVIDEO_DISABLE_SKIP_TIME, 0) * 1000); // convert to ms
        }
    }
    
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Releases the player if onPause() has not already done so. shutdown() is a no-op once the
	    // player is null.
	    shutdown();
	}
    
	@Override
	public boolean onError(MediaPlayer xMediaPlayer, int iWhat, int iExtra) {
		switch(iWhat) {
			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
				Asura.OutputToDebugger.error("The video is streamed and its container is not valid for progressive playback.");
				break;
			
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				Asura.OutputToDebugger.error("Media server died! ");
				break;
	
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				Asura.OutputToDebugger.error("Helpful unspecified media player error!");
				break;

			default:
				Asura.OutputToDebugger.error("Unhandled Error Code: " + iWhat);
				break;
			
		}

		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion() and the activity stays open.
		return(true);
	}
    
	@Override
	public boolean onInfo(MediaPlayer xMediaPlayer, int iWhat, int iExtra) {
		switch(iWhat) {
			case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
				Asura.OutputToDebugger.info("The media has been improperly interleaved or not interleaved at all.");
				break;
			
			case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
				Asura.OutputToDebugger.info("A new set of metadata is available.");
				break;

			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
				Asura.OutputToDebugger.info("The media cannot be seeked (e.g live stream)");
				break;

			case MediaPlayer.MEDIA_INFO_UNKNOWN:
				Asura.OutputToDebugger.info("Helpful unspecified media player info!");
				break;

			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
				Asura.OutputToDebugger.info("The video is too complex for the decoder: it can't decode frames fast enough.");
				break;

			
			default:
				Asura.OutputToDebugger.info("Unhandled Error Code: " + iWhat);
				break;
		}

		return(true);
	}



    
	@Override
	protected void onPause() {
		super.onPause();
		// The position must be read before shutdown() releases the player.
		storePosition(m_xMediaPlayer);
		shutdown();
	}
    
	@Override
    public void onPrepared(MediaPlayer xMP) {
    	m_bIsReadyForPlayback = true;
		playVideo();      
	}
    
	@Override
	public boolean onTouchEvent(MotionEvent xEvent) {        
		/* get mask for action replacing flag with mask for pointer id */
        int iAction = xEvent.getAction() & MotionEvent.ACTION_MASK;
        
        /* Check if we've started a touch to allow skip */        
        if (iAction == MotionEvent.ACTION_DOWN || iAction == MotionEvent.ACTION_POINTER_DOWN ) {
        	// Both the first finger and any extra finger going down ask to skip, and the skip
        	// delay still applies.
        	stopFMV();
        }
        /* else do nothing with this event */
        
        return true;
    }       
    
     
	@Override
    public void onVideoSizeChanged(MediaPlayer  xMP, 
    		                       int iOrigWidth, 
    		                       int iOrigHeight) {

        // A zero width or height is only logged, so the size flag stays unset and playback waits.
        if ((iOrigWidth != 0) && (iOrigHeight != 0)) {        
        	
            m_bIsSizeSet = true;
            Rect xRect = m_xViewHolder.getSurfaceFrame();
            
            // Fills the surface frame's width and keeps the video's aspect ratio, e.g. a 1280 wide
            // frame with 1920x1080 video gives 1280x720.
            m_iVideoWidth = xRect.right;
            m_iVideoHeight = (int)(xRect.right * ((float)iOrigHeight / (float)iOrigWidth));
            
            playVideo(); 
        }
        else {
        	/* should never get here */
        	Asura.OutputToDebugger.error ("invalid video width(" + iOrigWidth + ") or height(" + iOrigHeight + ")");
        }
	}
        
	@Override
    public void onWindowFocusChanged (boolean bHasFocus) {
        // Losing focus does not clear the flag; only initialise() does.
        if (bHasFocus == true) {
        	m_bHasFocus = true;
        	playVideo();
        }
    }

     
    /**
     * @brief stores the current playback position        
     * 
     * We need to know the position, as playback resumes from it when the activity is brought back
     * and a new surface is created.
     */
    
	
	public void storePosition(MediaPlayer xMP) {
    	// Null before a player exists or after shutdown(); the last stored position is kept.
    	if(xMP != null) {
    		m_iPosition = xMP.getCurrentPosition();
    	}
    }
    
	@Override
	public void surfaceChanged(SurfaceHolder      xHolder, 
			                   int                format, 
			                   int                iWidth, 
			                   int                iHeight) {
	}

	/**
	 * Every new surface builds a new player. initialise() also clears the focus flag, so playback
	 * waits for another focus event.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
        
		// make sure we reset state, variables and flags.
		initialise();
		
		if(m_szPath != null) { // if this is null then we can't initialise anything.
			try {
				/* create new playback facility */
				m_xMediaPlayer = new MediaPlayer();
				
				/*  locate descriptor for asset */
				AssetFileDescriptor afd = Asura.getAssetDescriptor(m_szPath);
				try {
					/* set data source located by the descriptor */
					m_xMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					/* don't need to keep asset file descriptor, even when the player refused it */
					afd.close();
				}
				
				/* Set playback properties */
				m_xMediaPlayer.setDisplay(m_xViewHolder);
				m_xMediaPlayer.setLooping(m_bIsLooping);
				m_xMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				m_xMediaPlayer.setScreenOnWhilePlaying(true);
				
				// Synchronous prepare. A bad path or unreadable asset throws, and the catch below
				// finishes the activity.
				m_xMediaPlayer.prepare();
	
				/* -------------------------------------------------- */
				/* -------- set desired event handlers -------------- */
				/* -------------------------------------------------- */
	
				/* status updates on buffering from stream */
				m_xMediaPlayer.setOnBufferingUpdateListener(this);
				/* status updates on completion */
				m_xMediaPlayer.setOnCompletionListener(this);
				
				/* status updates on error */
				m_xMediaPlayer.setOnErrorListener(this);
				
				/* status updates for extrainfo... */
				m_xMediaPlayer.setOnInfoListener(this);
				
				/* status updates here on prepared source */
				m_xMediaPlayer.setOnPreparedListener(this);
				/* status updates when video size is detected */
				m_xMediaPlayer.setOnVideoSizeChangedListener(this);
				/* -------------------------------------------------- */
				/* -------------------------------------------------- */
				/* -------------------------------------------------- */
	
			}
			catch (Exception e) {
				/* output message to outputdebugger */
				Asura.OutputToDebugger.error("Error when creating new MediaPlayer object: " + e.getMessage(), e);		
				// Any setup failure closes the player activity and returns to the parent.
				quitActivity();
			}
		}
    }

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {    
	}
}
