package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play Games services (they can't be had here): the player's achievements, kept in memory for this run.
 */
public class Achievements {
    public interface LoadAchievementsResult extends Result {
        AchievementBuffer getAchievements();
    }

    private final Map<String, Achievement> achievements = new LinkedHashMap<String, Achievement>();

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }

    /**
     * Steps never go down: a lower number leaves the achievement as it is.
     */
    public synchronized void setSteps(GoogleApiClient client, String id, int numSteps) {
        // The client is ignored, so steps are recorded even while it is not connected.
        Achievement old = achievements.get(id);
        if (old == null || numSteps > old.getCurrentSteps()) {
            achievements.put(id, new Achievement(id, numSteps, System.currentTimeMillis()));
        }
    }

    /**
     * forceReload is ignored and the answer comes from this run's memory. A client that is not
     * connected still gets the stored list, with SIGN_IN_REQUIRED.
     */
    public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        final Status status = new Status(client.isConnected() ? CommonStatusCodes.SUCCESS : CommonStatusCodes.SIGN_IN_REQUIRED);
        final AchievementBuffer buffer = new AchievementBuffer(new ArrayList<Achievement>(achievements.values()));
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
            @Override
            public AchievementBuffer getAchievements() {
                return buffer;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
