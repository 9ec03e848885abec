package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

/**
 * Stand-in for Google Play Games services (they can't be had here): the entry points. Achievements and scores submitted in this run are kept in memory.
 */
public final class Games {
    public static final String API = "Games.API";
    public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Players Players = new Players();

    private Games() {
    }

    /**
     * Signing out leaves the device's account in place; the caller disconnects the client.
     */
    public static void signOut(GoogleApiClient client) {
    }
}
