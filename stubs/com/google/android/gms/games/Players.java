package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play Games services (they can't be had here): the one player, named after the Google account the client is connected with.
 */
public class Players {
    public Player getCurrentPlayer(GoogleApiClient client) {
        return client.isConnected() ? new Player(client.getAccount().name) : null;
    }
}
