package org.galvivo.gamecenter.googleplay;

/**
 * Implemented by the Unity side; GameCenter calls it on the Unity thread. Each result carries the
 * request id that the request returned.
 */
public interface GameCenterListener {
    void onConnectionStateChanged(int resultCode);

    void onLoadAchievementsResult(int requestId, String json);

    void onSubmitAchievementsResult(int requestId, String json);

    void onLoadLeaderboardsResult(int requestId, String json);

    void onSubmitLeaderboardsResult(int requestId, String json);

    void onClosedAchievementsView(int requestId, int resultCode);

    void onClosedLeaderboardsView(int requestId, int resultCode);
}
