package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for Google Play Games services (they can't be had here): the loaded achievements.
 */
public class AchievementBuffer implements Iterable<Achievement> {
    private List<Achievement> achievements;

    AchievementBuffer(List<Achievement> achievements) {
        this.achievements = achievements;
    }

    @Override
    public Iterator<Achievement> iterator() {
        return achievements.iterator();
    }

    public void release() {
        achievements = new ArrayList<Achievement>();
    }
}
