/*
 * Loads up to a requested number of the signed-in player's friends into an AsuraGoogleFriends and
 * reports them to a listener. There are two ways to load them: pages of invitable players, fetched
 * on an AsyncTask in batches of at most 25, or, in played-only mode, friends taken from a
 * leaderboard fetch. fetchFriends sets the shared totals, flags and result object, then starts one
 * of the two paths. Both paths end in shutdown, which calls the listener and clears m_xFriends. A
 * non-null m_xFriends blocks a second fetch, so only one fetch runs at a time per instance.
 */
package com.velsatia.asura.googleplay.gameservices;

import android.os.AsyncTask;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;
import com.velsatia.asura.Asura;

import java.util.concurrent.TimeUnit;

//=============================================================================
//=============================================================================
public class AsuraGoogleFriendsFetcher
{
	/**
	 * Request value meaning no limit; fetchFriends turns it into Integer.MAX_VALUE.
	 */
	private static final int iALL_FRIENDS = -1;
	/**
	 * Largest page asked for in one server request.
	 */
	private static final int iMAX_FRIENDS_FROM_SERVER = 25;
	
	private static boolean s_bEnableDebugLog = false;
	
	/**
	 * Recomputed after each page as the total wanted minus the players loaded so far.
	 */
	int m_iFriendsLeftToGet = 0;
	int m_iTotalFriendsToGet = 0;
	boolean m_bPlayedOnly = false;
	boolean m_bForceReload = false;
	AsuraGoogleFriends m_xFriends = null;
	AsuraGoogleGameServicesAPI.AsuraOnAllFriendsLoadedListener m_xCallbackFunctor = null;
	
	//=============================================================================
	private int getNextBatchAmount()
	{
		// With a total of 60 this yields 25, then 25 (35 left), then 10 (10 left).
		return Math.min( iMAX_FRIENDS_FROM_SERVER, m_iFriendsLeftToGet );
	}
	
	//=============================================================================
	private void shutdown( boolean bSuccess )
	{
		// Runs on the main thread when reached from onPostExecute.
		if ( bSuccess )
		{
			m_xCallbackFunctor.onFriendsLoaded( m_xFriends );
		}
		else
		{
			m_xCallbackFunctor.onError();
		}
		
		// Clearing m_xFriends lets fetchFriends accept a new request.
		m_iFriendsLeftToGet = 0;
		m_xFriends = null;
	}
	
	//=============================================================================
	private void getInvitableFriends()
	{
		new AsyncTask< Void, Void, Boolean >()
		{
			protected Boolean doInBackground( Void... params )
			{
				int iInitialBatchRequested= getNextBatchAmount();
				debugLog( "Retrieving batch of " + iInitialBatchRequested + " friends" );
				PendingResult< Players.LoadPlayersResult > xPendingResult = Games.Players.loadInvitablePlayers( AsuraGoogleGameServicesAPI.getApiClient(), iInitialBatchRequested, m_bForceReload );
				
		        int iPrevFetched = 0;

		        while ( xPendingResult != null )
		        {
					// Blocks for up to 60 seconds, which is allowed because this runs off the main
					// thread.
					Players.LoadPlayersResult xInvitablePlayers = xPendingResult.await( 60, TimeUnit.SECONDS );
					int iStatusCode = xInvitablePlayers.getStatus().getStatusCode();
					if ( iStatusCode != GamesStatusCodes.STATUS_OK )
					{
						// A failed page stops the whole fetch, and onPostExecute then reports
						// onError.
						Asura.OutputToDebugger.warn( "Failed to get invitable friends: " + GamesStatusCodes.getStatusString( iStatusCode ) );
				    	xInvitablePlayers.release();
						return false;
					}

					// Got results - process them
					PlayerBuffer xResult = xInvitablePlayers.getPlayers();
					// The loop ends here unless another page is requested below.
					xPendingResult = null;

					// The code treats the buffer as holding every player loaded so far, not just
					// the newest page.
					m_iFriendsLeftToGet = m_iTotalFriendsToGet - xResult.getCount();

					debugLog( "  Retrieved " + xResult.getCount() + " friends (Last retrieved: " + iPrevFetched + ", Left to get: " + m_iFriendsLeftToGet + ")" );
			        // Caps processing at the requested total: with a total of 30 and 50 loaded,
			        // only indices up to 29 are added.
			        int iCurTotal = Math.min( m_iTotalFriendsToGet, xResult.getCount() );
					debugLog( "  Processing " + ( iCurTotal - iPrevFetched ) + " friends" );

			        for ( int iFriendNum = iPrevFetched; iFriendNum < iCurTotal; iFriendNum++ )
			        {
			            Player player = xResult.get( iFriendNum );
						m_xFriends.add( player );
						debugLog( "      " + iFriendNum + ": " + player.getDisplayName() + " - " + player.getPlayerId() );
			        }
			        
					// Are we still waiting for more results.
					if ( m_iFriendsLeftToGet > 0 && xResult.getCount() != iPrevFetched )
					{
						int iNextBatchRequested = getNextBatchAmount();
						debugLog( "  Retrieving additional batch of " + iNextBatchRequested + " friends" );
						xPendingResult = Games.Players.loadMoreInvitablePlayers( AsuraGoogleGameServicesAPI.getApiClient(), iNextBatchRequested );
					}
					
			        // The next pass uses this to start at the first new entry. If a request brings
			        // back no new players, the count stays equal and no further page is asked for,
			        // which ends the loop.
			        iPrevFetched = xResult.getCount();

			        // Freed only now that the count has been read for the next request.
			        xResult.close();

			        xInvitablePlayers.release();
		        }

		        return true;
			}
			
	        protected void onPostExecute( Boolean bSuccess )
	        {
	        	// Runs on the main thread, so the listener is called there.
	        	shutdown( bSuccess );
	        }
		}.execute();
	}
	
	//=============================================================================
	private void getLeaderboardFriends( String _strLeaderboardID )
	{
		debugLog( "getLeaderboardFriends( " + _strLeaderboardID + " )" );
		// Starts at offset 0 on the default leaderboard and asks for m_iFriendsLeftToGet entries,
		// which is the full requested total at this point.
		AsuraGoogleLeaderboardFetcher xFetcher = new AsuraGoogleLeaderboardFetcher( 0, AsuraGoogleGameServicesAPI.getDefaultLeaderboard(), true );
		
		xFetcher.fetchLeaderboards( m_iFriendsLeftToGet, new AsuraGoogleGameServicesAPI.AsuraOnAllScoresLoadedListener()
		{
			public void onAllScoresLoaded( int iRootIndex, AsuraGoogleLeaderboardScores xScores )
			{
				debugLog( "FriendsFetcher.onAllScoresLoaded (" + xScores.getSize() + " scores)" );
				m_xFriends.add( xScores );
				shutdown( true );
			}
	
			public void onError( int iResultCode )
			{
				shutdown( false );
			}
		});
	}
	
	//=============================================================================
	public boolean fetchFriends( int _iAmountToFetch, boolean _bPlayedOnlyFriends, boolean _bForceReload, AsuraGoogleGameServicesAPI.AsuraOnAllFriendsLoadedListener _xCallbackFunctor )
	{
		boolean bStartedOK = false;
		debugLog( "fetchFriends" );
		
		// A fetch is still running, so this request is refused and false is returned.
		if ( m_xFriends != null )
		{
			Asura.OutputToDebugger.warn( "Already fetching friends!" );
		}
		else
		{
			// Stored before the sign-in check; if not signed in, false is returned and this
			// listener is never called.
			m_xCallbackFunctor = _xCallbackFunctor;
			
			if ( AsuraGoogleGameServicesAPI.isSignedIn() )
			{
				// For example, -1 becomes Integer.MAX_VALUE, while 40 stays 40.
				m_iTotalFriendsToGet = ( ( _iAmountToFetch == iALL_FRIENDS ) ? ( Integer.MAX_VALUE ) : _iAmountToFetch );
				m_iFriendsLeftToGet = m_iTotalFriendsToGet;
				m_bPlayedOnly = _bPlayedOnlyFriends;
				m_bForceReload = _bForceReload;

				m_xFriends = new AsuraGoogleFriends();
				
				debugLog( "Getting " + ( ( _iAmountToFetch == iALL_FRIENDS ) ? "all" : String.valueOf( _iAmountToFetch ) ) + " friends" + ( ( _bPlayedOnlyFriends ) ? " (Played Only)" : "" ) );
				if ( m_bPlayedOnly )
				{
					getLeaderboardFriends( AsuraGoogleGameServicesAPI.getDefaultLeaderboard() );
				}
				else
				{
					getInvitableFriends();
				}

				// True only means the fetch started; the result arrives later through the
				// listener.
				bStartedOK = true;
			}
			else
			{
				Asura.OutputToDebugger.warn( "Failed to retrieve friends list - user not signed in " );
			}
		}

		return bStartedOK;
	}
	
	//=============================================================================
	public static void debugLog( String _xString )
	{
		// The flag is false and never set in this class, so these messages stay silent.
		if ( s_bEnableDebugLog )
		{
			Asura.OutputToDebugger.info( _xString );
		}
	}
	
};
