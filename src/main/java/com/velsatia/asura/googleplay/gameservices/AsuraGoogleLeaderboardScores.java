/*
 * Holds leaderboard score entries in five parallel lists, one per field, and hands each field back
 * as an array. add appends to all five lists together, so index i of every returned array
 * describes the same entry. getSize counts only the rank list, which matches the others because
 * add is the only writer after construction.
 */
package com.velsatia.asura.googleplay.gameservices;

import com.google.android.gms.games.leaderboard.LeaderboardScore;

import java.util.ArrayList;

public class AsuraGoogleLeaderboardScores 
{
	private ArrayList<Long> m_liRanks;
	private ArrayList<Long> m_liScores;
	private ArrayList<String> m_xNames;
	private ArrayList<String> m_xTags;
	private ArrayList<String> m_xPlayerIDs;
	
	// We store a list of each leaderboard score datum so that it can be passed to native in more primitive forms
	public AsuraGoogleLeaderboardScores()
	{
		m_liRanks = new ArrayList<Long>();
		m_liScores = new ArrayList<Long>();
		m_xNames = new ArrayList<String>();
		m_xTags = new ArrayList<String>();
		m_xPlayerIDs = new ArrayList<String>();
	}
	
	// Do this because java.util.Lists really, really prefer objects over primitives
	private long[] getLongListAsPrimitive(ArrayList<Long> primitiveList)
	{
		long[] liResults = new long[primitiveList.size()];
		for(int i=0; i<primitiveList.size(); i++)
			liResults[i] = primitiveList.get(i);
		return liResults;
	}
	
	public void add(LeaderboardScore score)
	{
		m_liRanks.add(score.getRank());
		m_liScores.add(score.getRawScore());
		m_xNames.add(score.getScoreHolderDisplayName());
		m_xTags.add(score.getScoreTag());
		m_xPlayerIDs.add(score.getScoreHolder().getPlayerId());
	}
	
	String[] getNames()
	{
		return getStringListAsArray(m_xNames);
	}
	
	String[] getPlayerIDs()
	{
		return getStringListAsArray(m_xPlayerIDs);
	}
	
	long[] getRanks()
	{
		return getLongListAsPrimitive(m_liRanks);
	}
	
	long[] getScores()
	{
		return getLongListAsPrimitive(m_liScores);
	}
	
	int getSize()
	{
		// Any of the five lists would give the same count, since each add grows all of them by
		// one.
		return m_liRanks.size();
	}
	
	String[] getStringListAsArray(ArrayList<String> list)
	{
		// Sized exactly to the list, so toArray fills this array in place; an empty list yields a
		// zero-length array.
		String[] xArray = new String[list.size()];
		list.toArray(xArray);
		return xArray;
	}
	
	String[] getTags()
	{
		return getStringListAsArray(m_xTags);
	}
}
