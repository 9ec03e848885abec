package com.google.android.gms.games;

/**
 * Stand-in for Google Play Games services (they can't be had here): the signed-in player.
 */
public class Player {
    private final String displayName;

    Player(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
