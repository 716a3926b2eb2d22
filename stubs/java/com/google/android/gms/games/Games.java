/*
 * Stand-in for Google Play services' games API, in memory with no network: its achievements,
 * leaderboards and players clients, and what the host gives it: the local player that connecting
 * signs in, the player's friends (s_xFriends) and invitable players (s_xInvitablePlayers), and a
 * status that loads fail with (s_iLoadStatus).
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class Games
{
    public static final com.google.android.gms.games.achievement.Achievements Achievements = new com.google.android.gms.games.achievement.Achievements();
    public static final com.google.android.gms.games.leaderboard.Leaderboards Leaderboards = new com.google.android.gms.games.leaderboard.Leaderboards();
    public static final com.google.android.gms.games.Players Players = new com.google.android.gms.games.Players();

    public static Player s_xLocalPlayer = new Player("local-player", "You");
    public static final List<Player> s_xFriends = new ArrayList<>();
    public static final List<Player> s_xInvitablePlayers = new ArrayList<>();
    public static int s_iLoadStatus = GamesStatusCodes.STATUS_OK;

    /** The status of a load: the host's, or a reconnect needed when signed out. */
    public static int status(GoogleApiClient client)
    {
        return !client.isConnected() ? GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED : s_iLoadStatus;
    }

    public static boolean isInCircle(Player player)
    {
        if (player.getPlayerId().equals(s_xLocalPlayer.getPlayerId()))
        {
            return true;
        }
        for (Player friend : s_xFriends)
        {
            if (friend.getPlayerId().equals(player.getPlayerId()))
            {
                return true;
            }
        }
        return false;
    }
}
