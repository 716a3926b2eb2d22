/*
 * Collects friends as two parallel lists, display names and player IDs, where entry i of one
 * always belongs with entry i of the other. Entries come either from a single Player or from a
 * whole leaderboard score set. getIDs and getNames hand the lists out as fresh arrays in insertion
 * order, and getSize reports the count.
 */
package com.velsatia.asura.googleplay.gameservices;

import com.google.android.gms.games.Player;

import java.util.ArrayList;

//=============================================================================
//=============================================================================
public class AsuraGoogleFriends
{
	/**
	 * Kept in step with m_xPlayerIDs: every add appends to both lists, so their sizes and orders
	 * match.
	 */
	private ArrayList<String> m_xDisplayNames;
	private ArrayList<String> m_xPlayerIDs;
	
	//=============================================================================
	public AsuraGoogleFriends()
	{
		m_xDisplayNames = new ArrayList<String>();
		m_xPlayerIDs = new ArrayList<String>();
	}
	
	//=============================================================================
	private String[] getStringListAsArray( ArrayList<String> xList )
	{
		// Sized exactly to the list, so toArray fills this array rather than allocating another.
		String[] xAllEntries = new String[ xList.size() ];
		xList.toArray( xAllEntries );
		
		return xAllEntries;
	}

	//=============================================================================
	public void add( Player player )
	{
		m_xDisplayNames.add( player.getDisplayName() );
		m_xPlayerIDs.add( player.getPlayerId() );
	}

	//=============================================================================
	public void add( AsuraGoogleLeaderboardScores xLeaderboardScores )
	{
		String[] xLeaderboardNames = xLeaderboardScores.getNames();
		String[] xPlayerIDs = xLeaderboardScores.getPlayerIDs();
		// The loop trusts this count, so both arrays from the score set must hold at least iSize
		// entries.
		int iSize = xLeaderboardScores.getSize();
		
		AsuraGoogleFriendsFetcher.debugLog( "    Processing  " + iSize + " friends" );
		for ( int iScoreNum = 0; iScoreNum < iSize; iScoreNum++ )
		{
			m_xDisplayNames.add( xLeaderboardNames[ iScoreNum ] );	
			m_xPlayerIDs.add( xPlayerIDs[ iScoreNum ] );
		}
	}
	
	//=============================================================================
	public String[] getIDs()
	{
		return getStringListAsArray( m_xPlayerIDs );
	}
	
	//=============================================================================
	public String[] getNames()
	{
		return getStringListAsArray( m_xDisplayNames );
	}

	//=============================================================================
	public int getSize()
	{
		// Valid as a count of IDs too, because both lists always grow together.
		return m_xDisplayNames.size();
	}
};
