/*
 * Wraps one shared GoogleApiClient for Google Play Games behind static calls that return a request
 * id at once and report the outcome later to a GameCenterListener, always posted through
 * UnityThreadHandler as a JSON string or a result code. start() must run first: it takes the
 * activity request codes from Foundation, builds the client and registers a lifecycle listener
 * whose onStart auto-connects and whose onDestroy disconnects. Connection changes flow from the
 * client callbacks into updateConnectionState, which also opens or fails any achievements or
 * leaderboards view waiting for the connection. Failed connections are resolved through
 * ProxyActivity or an error dialog, and a persisted counter limits automatic sign-in attempts.
 */
package org.galvivo.gamecenter.googleplay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.Locale;

import org.galvivo.foundation.ActivityLifecycleListener;
import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.Log;
import org.galvivo.foundation.UnityThreadHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in static fields, so the process has a single connection, a single listener and
 * at most one pending view.
 */
public final class GameCenter {

    private static final String TAG = "HiveGameCenter";

    /**
     * Short JSON keys used in every payload: rId and rc appear in each result, data holds the item
     * array, and each item uses oId, oVal, optionally oMaxVal, and ts (seconds).
     */
    private static final String REQUEST_ID_KEY = "rId";
    private static final String RESULT_CODE_KEY = "rc";
    private static final String DATA_KEY = "data";
    private static final String OBJECT_ID_KEY = "oId";
    private static final String OBJECT_VALUE_KEY = "oVal";
    private static final String OBJECT_MAX_VALUE_KEY = "oMaxVal";
    private static final String TIMESTAMP_KEY = "ts";

    /**
     * Each stays -1 until start() obtains it from Foundation; onActivityResult and
     * handlePendingView compare against these values to route the games UI results.
     */
    private static int resolutionRequestCode = -1;
    private static int achievementsRequestCode = -1;
    private static int leaderboardsRequestCode = -1;

    /**
     * connected mirrors the state last reported to the listener; resolvingError stays true from a
     * connection failure until handleResultOfConnectionResolver runs or the error dialog is
     * dismissed, so a second failure meanwhile is ignored.
     */
    private static boolean started = false;
    private static boolean connected = false;
    private static boolean resolvingError = false;

    /**
     * pendingRequestId is -1 when no view is waiting or open; otherwise it is the id that will
     * receive the view's closed callback.
     */
    private static int requestCounter = 0;
    private static int pendingRequestId = -1;
    private static GameCenterListener listener = null;
    private static GoogleApiClient apiClient;

    /**
     * Registered only by start(). onStart uses connect(false), so the automatic connection obeys
     * the stored sign-in attempt limits.
     */
    private static ActivityLifecycleListener lifecycleListener = new ActivityLifecycleListener() {

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only the two games UI views are routed here; connection resolution results go to
            // ProxyActivity instead.
            if (requestCode == achievementsRequestCode || requestCode == leaderboardsRequestCode) {
                dispatchViewClosed(requestCode, resultCode);
            }
        }
        public void onCreate() {}
        public void onDestroy() { disconnect(); }
        public void onPause() {}
        public void onResume() {}
        public void onStart() { connect(false);}
        public void onStop() {}
    };

    private static GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

        public void onConnected(@Nullable Bundle bundle) {
            updateConnectionState(true);
        }

        // A suspension is treated as a disconnect, so the listener gets -100 and a pending view is
        // failed.
        public void onConnectionSuspended(int i) {
            Log.d(TAG, "GoogleApiClient onConnectionSuspended");
            updateConnectionState(false);
        }
    };

    private static GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            // Only the first failure starts a resolution; later failures are dropped until
            // resolvingError is cleared.
            if (!resolvingError) {
                resolvingError = true;
                Log.d(TAG, "GoogleApiClient onConnectionFailed: " + connectionResult.getErrorMessage());
                if (connectionResult.hasResolution()) {
                    Log.d(TAG, "GoogleApiClient ready to resolve an error");
                    // ProxyActivity runs the resolution and reports back through
                    // handleResultOfConnectionResolver, which clears resolvingError and decides
                    // whether to reconnect; the connection state is left unchanged until then.
                    Intent intentLauncher = ProxyActivity.createConnectionResolver(Foundation.getApplicationContext(), connectionResult, resolutionRequestCode);
                    Foundation.startActivity(intentLauncher);
                } else {
                    Log.d(TAG, "GoogleApiClient has an not resolvable error");
                    final int errorCode = connectionResult.getErrorCode();
                    // Without a resolution, the Play services error dialog is shown inside
                    // GacErrorDialogFragment, whose dismissal clears resolvingError.
                    final Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(
                            Foundation.getRootActivity(), errorCode, resolutionRequestCode);
                    GacErrorDialogFragment fragment = GacErrorDialogFragment.newInstance(errorDialog, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            resolvingError = false;
                        }
                    });
                    fragment.show(Foundation.getRootActivity().getFragmentManager(), "errorDialog");
                    // Reported right away rather than after the dialog closes, which also fails
                    // any pending view with -100.
                    updateConnectionState(false);
                }
            }
        }
    };

    /**
     * 0 means no view is pending; otherwise it holds the request code of the view that is waiting
     * for a connection or currently shown.
     */
    private static int pendingViewType = 0;

    private GameCenter() { }


    // -1 means signed in, -2 means the player signed out manually, otherwise the number of auto sign in attempts
    private static void saveSignInAttempts(final int attempts) {
        // Stored in the private preferences file gac_data; getSignInAttempts reads the same key
        // with a default of 0.
        final SharedPreferences preferences = Foundation.getApplicationContext().getSharedPreferences("gac_data", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("sign_in_attempts", attempts);
        editor.apply();
    }

    /**
     * Returns null when the JSON cannot be built, and every caller then falls back to
     * createResultJson with code -101; data is left out when null, so for example requestId 5
     * gives {"rId":5,"rc":0}.
     */
    @Nullable
    private static JSONObject createResultObject(final int requestId, final int resultCode, @Nullable final Object data) {
        try {
            JSONObject obj = new JSONObject();
            obj.put(REQUEST_ID_KEY, requestId);
            obj.put(RESULT_CODE_KEY, resultCode);
            if (data != null) {
                obj.put(DATA_KEY, data);
            }
            return obj;
        } catch (final JSONException ex) {
            return null;
        }
    }

    /**
     * The listener is checked on the calling thread, but the callback itself runs later on the
     * Unity thread.
     */
    private static void sendLoadAchievementsResult(final int requestId, @NonNull final String json) {
        if (listener != null) {
            UnityThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadAchievementsResult(requestId, json);
                }
            });
        }
    }

    /**
     * Loads one leaderboard per call and issues the next call from the previous result callback,
     * so the scores are fetched strictly in order and collected in the shared scoreList. An empty
     * ids array reports success with an empty data array at once. Leaderboards whose load fails
     * are logged and skipped, so data can hold fewer entries than ids.
     */
    private static void loadLeaderboardScores(final int requestId, final String[] ids, final int index, final JSONArray scoreList) {

        if (index >= ids.length) {
            JSONObject result = createResultObject(requestId, CommonStatusCodes.SUCCESS, scoreList);
            if (result != null) {
                sendLoadLeaderboardsResult(requestId, result.toString());
            } else {
                Log.e(TAG, "failed to create result object");
                sendLoadLeaderboardsResult(requestId, createResultJson(requestId, -101));
            }
        } else {
            // Checked before each leaderboard, so losing the connection midway reports -100 and
            // discards the scores already collected.
            if (!isConnected()) {
                sendLoadLeaderboardsResult(requestId, createResultJson(requestId, -100));
            } else {
                GoogleApiClient client = getApiClient();

                PendingResult<Leaderboards.LoadPlayerScoreResult> leaderboard = Games.Leaderboards.loadCurrentPlayerLeaderboardScore(client,
                        ids[index], LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC);

                leaderboard.setResultCallback(new ResultCallback() {
                    @Override
                    public void onResult(@NonNull Result result) {
                        onLoadPlayerScoreResult((Leaderboards.LoadPlayerScoreResult) result);
                    }

                    public void onLoadPlayerScoreResult(@NonNull Leaderboards.LoadPlayerScoreResult score) {
                        // Defaults kept when the load succeeds but returns no score: the entry is
                        // still added with rank -1, value 0 and ts 0.
                        long lRank = -1;
                        long lVal = 0;
                        long ts = 0;

                        if (score.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS) {
                            LeaderboardScore lbs = score.getScore();

                            if (lbs != null) {
                                lRank = lbs.getRank();
                                lVal = lbs.getRawScore();
                                // Milliseconds to whole seconds, for example 1500999 ms becomes
                                // 1500.
                                ts = lbs.getTimestampMillis() / 1000;

                                Log.d(TAG, "received leaderboard '%s' score: %d rank: %d ts: %d", ids[index], lVal, lRank, ts);
                            } else {
                                Log.d(TAG, "leaderboard '%s' has no data", ids[index]);
                            }

                            try {
                                JSONObject obj = new JSONObject();
                                obj.put(OBJECT_ID_KEY, ids[index]);
                                obj.put(OBJECT_VALUE_KEY, lVal);
                                obj.put("rank", lRank);
                                obj.put(TIMESTAMP_KEY, ts);

                                scoreList.put(obj);
                            } catch (JSONException ex) {
                                Log.e(TAG, "failed to add leaderboard '%s' to result object", ids[index]);
                            }
                        } else {
                            Log.e(TAG, "failed to receive leaderboard '%s': %s", ids[index], score.toString());
                        }

                        // Runs after success and failure alike, so one bad leaderboard does not
                        // stop the chain.
                        loadLeaderboardScores(requestId, ids, index + 1, scoreList);
                    }
                });
            }
        }
    }

    @NonNull
    private static String createResultJson(final int requestId, final int resultCode ) {
        // Built with String.format instead of JSONObject so it cannot fail, which is why it serves
        // as the fallback; Locale.US keeps ASCII digits, for example requestId 3 and code -100
        // give {"rId":3,"rc":-100}.
        return String.format(Locale.US, "{\"%s\":%d,\"%s\":%d}", REQUEST_ID_KEY, requestId, RESULT_CODE_KEY, resultCode);
    }

    private static void sendSubmitAchievementsResult(final int requestId, @NonNull final String json) {
        if (listener != null) {
            UnityThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSubmitAchievementsResult(requestId, json);
                }
            });
        }
    }

    private static void updateConnectionState(final boolean isConnected) {

        // Runs on every call, even when the state does not change, so a pending view opens once
        // connected or is failed with -100 once disconnected.
        handlePendingView();

        if (connected != isConnected) {
            connected = isConnected;

            if (connected) {
                Log.i(TAG, "GoogleApiClient connected");
                // A successful connection sets the counter to -1, which lifts the automatic
                // sign-in limit in connect until the player signs out.
                saveSignInAttempts(-1);
                if (listener != null) {
                    UnityThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConnectionStateChanged(CommonStatusCodes.SUCCESS);
                        }
                    });
                }
            } else  {
                Log.i(TAG, "GoogleApiClient disconnected");
                if (listener != null) {
                    UnityThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConnectionStateChanged(-100);
                        }
                    });
                }
            }
        }
    }

    /**
     * Does nothing while the client is connected or connecting. An explicit request
     * (signInRequested) always connects. An automatic one reads the stored counter: -1 connects
     * freely, -2 stops because the player signed out, and 0 to 2 are counted and then connect. For
     * example, a stored 2 logs attempt #2, saves 3 and connects; the next automatic call reads 3
     * and returns.
     */
    public static void connect(boolean signInRequested) {
        GoogleApiClient client = getApiClient();
        if (!client.isConnected() && !client.isConnecting()) {
            int signInAttempts = getSignInAttempts();
            if (!signInRequested && signInAttempts != -1) {
                switch (signInAttempts) {
                    case -2:
                        Log.d(TAG, "auto sign in cancelled because player has signed out manually" );
                        return;
                    default:
                        if (signInAttempts >= 0) {
                            if (signInAttempts >= 3) {
                                Log.d(TAG, "auto sign in cancelled because a maximum of connection attempts has been exceeded" );
                                return;
                            }
                            Log.d(TAG, "make an attempt #%d to auto sign in", signInAttempts );
                            // The counter is raised before connecting, so an attempt counts even
                            // if the connection later fails.
                            saveSignInAttempts(++signInAttempts);
                        }
                        break;
                }
            } else  {
                Log.d(TAG, "trying to connect to GPGS");
            }
            client.connect();
        }
    }

    /**
     * Ignored when nothing is pending. The resultCode from the games UI is forwarded unchanged,
     * and clearing the pending state lets the next show call proceed.
     */
    private static void dispatchViewClosed(final int requestCode, final int resultCode) {
        if (pendingRequestId >= 0) {
            if (requestCode == achievementsRequestCode) {
                sendClosedAchievementsView(pendingRequestId, resultCode);
                pendingRequestId = -1;
                pendingViewType = 0;
            } else if (requestCode == leaderboardsRequestCode) {
                sendClosedLeaderboardsView(pendingRequestId, resultCode);
                pendingRequestId = -1;
                pendingViewType = 0;
            }
        }
    }

    private static void sendLoadLeaderboardsResult(final int requestId, @NonNull final String json) {

        if (listener != null) {
            UnityThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadLeaderboardsResult(requestId, json);
                }
            });
        }
    }

    /**
     * Only an active or connecting client is disconnected and reported, and the sign-in counter is
     * left unchanged, so the next onStart may reconnect automatically.
     */
    public static void disconnect() {

        GoogleApiClient client = getApiClient();

        if (client.isConnected() || client.isConnecting()) {
            client.disconnect();
            updateConnectionState(false);
        }
    }

    private static void sendClosedAchievementsView(final int requestId, final int resultCode) {

        if (listener != null) {
            UnityThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onClosedAchievementsView(requestId, resultCode);
                }
            });
        }
    }

    private static void sendSubmitLeaderboardsResult(final int requestId, @NonNull final String json) {

        if (listener != null) {
            UnityThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSubmitLeaderboardsResult(requestId, json);
                }
            });
        }
    }

    /**
     * Built lazily from the root activity with the connection callbacks attached. signOut sets
     * apiClient to null, so the next call builds a fresh client; isConnected and the other callers
     * may therefore create it as a side effect.
     */
    @NonNull
    private static GoogleApiClient getApiClient() {
        if (apiClient == null) {
            Activity activity = Foundation.getRootActivity();
            apiClient = new GoogleApiClient.Builder(activity)
                    .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(connectionFailedListener)
                    .build();
            Log.i(TAG, "An instance of GoogleApiClient has been created");
        }
        return apiClient;
    }

    private static void sendClosedLeaderboardsView(final int requestId, final int resultCode) {

        if (listener != null) {
            UnityThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onClosedLeaderboardsView(requestId, resultCode);
                }
            });
        }
    }

    /**
     * Defaults to 0 when nothing is stored, so the first automatic sign-in is allowed.
     */
    private static int getSignInAttempts() {
        return Foundation.getApplicationContext()
                .getSharedPreferences("gac_data", Context.MODE_PRIVATE).
                        getInt("sign_in_attempts", 0);
    }

    @Nullable
    public static GameCenterListener getListener() {
        return listener;
    }

    @Nullable
    public static String getPlayerNickname() {
        // Stays null while not connected.
        String playerNickName = null;

        if (isConnected()) {
            GoogleApiClient client = getApiClient();
            playerNickName = Games.Players.getCurrentPlayer(client).getDisplayName();
        }
        return playerNickName;
    }

    private static int nextRequestId() {
        // Post-increment: the first request gets 0 and each later one gets the next number.
        return requestCounter++;
    }

    /**
     * Called by ProxyActivity once the resolution ends or fails to start. resolvingError is
     * cleared first so a later failure can start a new resolution.
     */
    public static void handleResultOfConnectionResolver(@NonNull ConnectionResult connectionResult, final int resultCode, @Nullable Intent data) {
        resolvingError = false;
        // RESULT_FAILED means the resolution intent could not be sent; the connection is retried
        // at once.
        if (resultCode == ProxyActivity.RESULT_FAILED) {
            Log.d(TAG, "There was an error with the resolution intent. Try again.");
            GoogleApiClient client = getApiClient();
            client.connect();
        } else if (resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "an error has been solved by connection resolver");
            GoogleApiClient client = getApiClient();
            if (!client.isConnecting() && !client.isConnected()) {
                client.connect();
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Log.d(TAG, "user has cancelled the dialog");
            updateConnectionState(false);
        } else {
            Log.e(TAG, "an error has not been solved by connection resolver");
            updateConnectionState(false);
        }
    }

    /**
     * When connected, the games UI is launched with its request code and its close arrives through
     * lifecycleListener.onActivityResult and dispatchViewClosed; when not connected, the pending
     * request is reported closed with -100 and cleared. A pendingViewType of 0 does nothing.
     */
    private static void handlePendingView() {

        if (pendingViewType == achievementsRequestCode) {

            if (!isConnected()) {
                sendClosedAchievementsView(pendingRequestId, -100);
                pendingRequestId = -1;
                pendingViewType = 0;
            } else {
                Intent intent = Games.Achievements.getAchievementsIntent(getApiClient());
                Foundation.startActivityForResult(intent, achievementsRequestCode);
            }

        } else if (pendingViewType == leaderboardsRequestCode) {

            if (!isConnected()) {
                sendClosedLeaderboardsView(pendingRequestId, -100);
                pendingRequestId = -1;
                pendingViewType = 0;
            } else {
                Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(getApiClient());
                Foundation.startActivityForResult(intent, leaderboardsRequestCode);
            }
        }
    }

    /**
     * A client that is still connecting counts as not connected.
     */
    public static boolean isConnected() {
        GoogleApiClient client = getApiClient();
        return ( client.isConnected() );
    }

    public static boolean isStarted() {
        return started;
    }

    /**
     * Returns the request id at once; the result is sent asynchronously. Codes are -100 when not
     * connected, 1 when the load status is not SUCCESS, and -101 when the result object fails;
     * otherwise data lists one item per achievement. The false argument does not force a reload.
     */
    public static int loadAchievements() {
        final int requestId = nextRequestId();

        if (!isConnected()) {
            sendLoadAchievementsResult(requestId, createResultJson(requestId, -100));
        } else {
            GoogleApiClient client = getApiClient();
            PendingResult<Achievements.LoadAchievementsResult> result =
                    Games.Achievements.load(client, false);
            result.setResultCallback(new ResultCallback() {
                @Override
                public void onResult(@NonNull Result result) {
                    onLoadAchievementsResult((Achievements.LoadAchievementsResult) result);
                }

                public void onLoadAchievementsResult(Achievements.LoadAchievementsResult res) {
                    if (res.getStatus().getStatusCode() != CommonStatusCodes.SUCCESS) {
                        sendLoadAchievementsResult(requestId, createResultJson(requestId, 1));
                    } else {
                        JSONArray list = new JSONArray();
                        JSONObject obj = createResultObject(requestId, CommonStatusCodes.SUCCESS, list);

                        if (obj == null) {
                            Log.e(TAG, "failed to create result object");
                            sendLoadAchievementsResult(requestId, createResultJson(requestId, -101));
                        } else {
                            AchievementBuffer buffer = res.getAchievements();

                            if (buffer != null) {
                                int value;
                                int maxValue;
                                long ts;
                                String achId;

                                for (Achievement ach : buffer) {
                                    achId = ach.getAchievementId();
                                    value = 0;
                                    maxValue = 0;
                                    int type = ach.getType();
                                    ts = ach.getLastUpdatedTimestamp() / 1000;

                                    // Incremental achievements report current and total steps, for
                                    // example 3 of 10 gives oVal 3 and oMaxVal 10; standard ones
                                    // report 100 when unlocked and 0 otherwise, with no oMaxVal.
                                    if (type == Achievement.TYPE_INCREMENTAL) {
                                        value = ach.getCurrentSteps();
                                        maxValue = ach.getTotalSteps();
                                    } else if (type == Achievement.TYPE_STANDARD) {
                                        value = ( ach.getState() == Achievement.STATE_UNLOCKED ? 100 : 0 );
                                    }

                                    try {
                                        JSONObject item = new JSONObject();
                                        item.put(OBJECT_ID_KEY, achId);
                                        item.put(OBJECT_VALUE_KEY, value);
                                        // Skips oMaxVal for standard achievements and for any
                                        // achievement whose total is 0.
                                        if (maxValue > 0) {
                                            item.put(OBJECT_MAX_VALUE_KEY, maxValue);
                                        }
                                        item.put(TIMESTAMP_KEY, ts);

                                        list.put(item);

                                        Log.d(TAG, "received achievement '%s' value: %d ts: %d", achId, value, ts);
                                    } catch (JSONException ex) {
                                        Log.e(TAG, "failed to add achievement '%s' to result object", achId);
                                    }
                                }
                                // The buffer is released only after every item has been copied
                                // into JSON.
                                buffer.release();
                            }
                            sendLoadAchievementsResult(requestId, obj.toString());
                        }
                    }
                }
            });
        }

        return requestId;
    }

    public static int loadLeaderboards(String[] ids) {
        final int requestId = nextRequestId();
        // The same JSONArray is passed along the whole chain and collects every score.
        loadLeaderboardScores(requestId, ids, 0, new JSONArray());
        return requestId;
    }

    public static void setListener(@Nullable GameCenterListener listener) {
        GameCenter.listener = listener;
    }

    /**
     * Only one view may be pending across achievements and leaderboards: a second request gets
     * code 2 at once, and the first stays pending. When not connected, connect(true) bypasses the
     * sign-in limits, and updateConnectionState later opens the view or fails it with -100.
     */
    public static int showAchievements() {
        final int requestId = nextRequestId();

        if (pendingViewType != 0) {
            sendClosedAchievementsView(requestId, 2);
        } else {
            pendingViewType = achievementsRequestCode;
            pendingRequestId = requestId;

            if (!isConnected()) {
                connect(true);
            } else {
                handlePendingView();
            }
        }
        return requestId;
    }

    /**
     * Same flow as showAchievements, with the leaderboard request code as the pending view type.
     */
    public static int showLeaderboards() {
        final int requestId = nextRequestId();

        if (pendingViewType != 0) {
            sendClosedLeaderboardsView(requestId, 2);
        } else {
            pendingViewType = leaderboardsRequestCode;
            pendingRequestId = requestId;

            if (!isConnected()) {
                connect(true);
            } else {
                handlePendingView();
            }
        }
        return requestId;
    }

    public static void signIn() {
        // Explicit, so the stored attempt limits and a manual sign-out do not block it.
        connect(true);
    }

    /**
     * Does nothing when not connected. Storing -2 stops automatic sign-in on later onStart calls
     * until signIn or a show call connects explicitly, and clearing apiClient makes the next
     * access build a new client.
     */
    public static void signOut() {

        if (isConnected()) {
            Log.d(TAG, "sign out from Google play services for Games.API");
            GoogleApiClient client = getApiClient();
            Games.signOut(client);
            client.disconnect();
            updateConnectionState(false);
            saveSignInAttempts(-2);
            apiClient = null;
        }
    }

    /**
     * Runs once; started is set only after the app_id check passes, so a failed start can be
     * retried, and the request codes obtained earlier are kept because only negative ones are
     * replaced.
     */
    public static void start() {
        if (!started) {
            if (resolutionRequestCode < 0) {
                resolutionRequestCode = Foundation.getNextRequestCode();
            }

            if (achievementsRequestCode < 0) {
                achievementsRequestCode = Foundation.getNextRequestCode();
            }

            if (leaderboardsRequestCode < 0) {
                leaderboardsRequestCode = Foundation.getNextRequestCode();
            }

            getApiClient();

            final Activity activity = Foundation.getRootActivity();
            String localAppId = activity.getString(activity.getResources().getIdentifier("app_id", "string",
                    activity.getPackageName()));

            // An empty app_id string throws a RuntimeException before the lifecycle listener is
            // added.
            if (localAppId == null || localAppId.isEmpty()) {
                Log.e(TAG, "Service is not properly configured. Missing app_id string in resources");
                throw new RuntimeException("Service is not properly configured. Missing app_id string in resources");
            } else {
                Log.d(TAG, "started with app_id: %s", localAppId);
            }
            Foundation.addActivityLifecycleListener(lifecycleListener);
            started = true;
        }
    }

    /**
     * setSteps is not awaited: the result is sent at once and echoes the submitted values, not a
     * server confirmation. values[i] goes with ids[i], so values must be at least as long as ids.
     */
    public static int submitAchievements(String[] ids, int[] values) {
        final int requestId = nextRequestId();

        if (!isConnected()) {
            sendSubmitAchievementsResult(requestId, createResultJson(requestId, -100));
        } else {
            JSONArray list = new JSONArray();
            JSONObject obj = createResultObject(requestId, CommonStatusCodes.SUCCESS, list);

            if (obj == null) {
                Log.e(TAG, "failed to create result object");
                sendSubmitAchievementsResult(requestId, createResultJson(requestId, -101));
            } else {
                GoogleApiClient client = getApiClient();
                int ix = 0;

                for (String id : ids) {
                    Games.Achievements.setSteps(client, id, values[ix]);
                    try {
                        JSONObject res = new JSONObject();
                        res.put(OBJECT_ID_KEY, id);
                        res.put(OBJECT_VALUE_KEY, values[ix]);
                        list.put(res);
                    } catch (JSONException ex) {
                        Log.e(TAG, "failed to add achievement '%s' to result object", id);
                    }
                    ++ix;
                }
                sendSubmitAchievementsResult(requestId, obj.toString());
            }
        }

        return requestId;
    }

    /**
     * Same pattern as submitAchievements: submitScore is not awaited, and each item echoes the id
     * and value that were sent.
     */
    public static int submitLeaderboards(String[] ids, long values[]) {
        final int requestId = nextRequestId();

        if (!isConnected()) {
            sendSubmitLeaderboardsResult(requestId, createResultJson(requestId, -100));
        } else {

            int ix = 0;
            JSONArray list = new JSONArray();
            JSONObject obj = createResultObject(requestId, CommonStatusCodes.SUCCESS, list);

            if (obj == null) {
                Log.e(TAG, "failed to create result object");
                sendSubmitLeaderboardsResult(requestId, createResultJson(requestId, -101));
            } else {
                GoogleApiClient client = getApiClient();

                for (String id : ids) {
                    Games.Leaderboards.submitScore(client, id, values[ix]);
                    try {
                        JSONObject res = new JSONObject();
                        res.put(OBJECT_ID_KEY, id);
                        res.put(OBJECT_VALUE_KEY, values[ix]);
                        list.put(res);
                    } catch (JSONException ex) {
                        Log.e(TAG, "failed to add leaderboard '%s' to result object", id);
                    }
                    ++ix;
                }
                sendSubmitLeaderboardsResult(requestId, obj.toString());
            }
        }

        return requestId;
    }
}
