package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for Google Play Games services (they can't be had here): the player's score on a leaderboard; with one player its rank is 1.
 */
public class LeaderboardScore {
    private final long rawScore;
    private final long timestampMillis;

    LeaderboardScore(long rawScore, long timestampMillis) {
        this.rawScore = rawScore;
        this.timestampMillis = timestampMillis;
    }

    public long getRank() {
        return 1;
    }

    public long getRawScore() {
        return rawScore;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }
}
