package com.google.android.gms.games.achievement;

/**
 * Stand-in for Google Play Games services (they can't be had here): one achievement of the player.
 */
public class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String achievementId;
    private final int currentSteps;
    private final long lastUpdatedTimestamp;

    Achievement(String achievementId, int currentSteps, long lastUpdatedTimestamp) {
        this.achievementId = achievementId;
        this.currentSteps = currentSteps;
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    public String getAchievementId() {
        return achievementId;
    }

    /**
     * Only steps are submitted here, so every achievement is incremental.
     */
    public int getType() {
        return TYPE_INCREMENTAL;
    }

    public int getState() {
        return STATE_REVEALED;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    /**
     * The total is set in the Play Console, which this stand-in has not: 0, unknown.
     */
    public int getTotalSteps() {
        return 0;
    }

    public long getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }
}
