/*
 * Stand-in for the games API's players client: it pages through the invitable players that the
 * host gives Games (s_xInvitablePlayers).
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;

public class Players
{
    public static class LoadPlayersResult
    {
        private final Status m_xStatus;
        private final PlayerBuffer m_xPlayers;

        LoadPlayersResult(Status status, PlayerBuffer players)
        {
            m_xStatus = status;
            m_xPlayers = players;
        }

        public Status getStatus()
        {
            return m_xStatus;
        }

        public PlayerBuffer getPlayers()
        {
            return m_xPlayers;
        }

        /**
         * Does nothing here; releasing the public result frees its data buffer.
         */
        public void release()
        {
        }
    }

    private PlayerBuffer m_xLoaded = new PlayerBuffer(new ArrayList<Player>());

    /**
     * forceReload is ignored, and each call restarts paging from the first player; the public
     * client uses the flag to choose between fresh and cached data.
     */
    public PendingResult<LoadPlayersResult> loadInvitablePlayers(GoogleApiClient client, int pageSize, boolean forceReload)
    {
        m_xLoaded = new PlayerBuffer(new ArrayList<Player>());
        return loadMoreInvitablePlayers(client, pageSize);
    }

    public PendingResult<LoadPlayersResult> loadMoreInvitablePlayers(GoogleApiClient client, int pageSize)
    {
        int status = Games.status(client);
        if (status == GamesStatusCodes.STATUS_OK)
        {
            int end = Math.min(Games.s_xInvitablePlayers.size(), m_xLoaded.getCount() + pageSize);
            m_xLoaded.m_xPlayers.addAll(Games.s_xInvitablePlayers.subList(m_xLoaded.getCount(), end));
        }
        return new PendingResult<>(new LoadPlayersResult(new Status(status), new PlayerBuffer(m_xLoaded.m_xPlayers)));
    }
}
