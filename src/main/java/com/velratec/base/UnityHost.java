/*
 * Keeps one retained, view-less fragment attached to the current activity, so that its lifecycle,
 * activity-result and permission-result callbacks reach registered UnityHostListener objects and
 * Java can send messages into Unity. getInstance creates the fragment, finds the activity through
 * the Unity player and attaches it on the main thread. Each lifecycle callback records the state
 * and then notifies the listeners under the instance's lock. Listeners added or removed during
 * that loop are queued, and a late listener is replayed the callbacks it missed.
 */
package com.velratec.base;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class UnityHost extends Fragment {
    /**
     * Monitor shared by bindToActivity's waiting thread and the main-thread runnable; it pairs the
     * attached flag with wait and notifyAll.
     */
    private final String syncRoot = "syncRoot";

    private static String logTag = "uxUnityHost";

    /**
     * The states count up from 0 in lifecycle order, and addListener and removeListener compare
     * them with >= and <, so this order must be kept.
     */
    public static int ACTIVITY_STATE_NONE = 0;
    public static int ACTIVITY_STATE_CREATED = ACTIVITY_STATE_NONE + 1;
    public static int ACTIVITY_STATE_STARTED = ACTIVITY_STATE_CREATED + 1;
    public static int ACTIVITY_STATE_RESUMED = ACTIVITY_STATE_STARTED + 1;
    public static int ACTIVITY_STATE_PAUSED = ACTIVITY_STATE_RESUMED + 1;
    public static int ACTIVITY_STATE_STOPPED = ACTIVITY_STATE_PAUSED + 1;
    public static int ACTIVITY_STATE_DESTROYED = ACTIVITY_STATE_STOPPED + 1;

    /**
     * Every relayed callback goes to these listeners in the order they were added; the list
     * changes only under the instance's lock, and only while no dispatch loop runs.
     */
    private List<UnityHostListener> listeners = new ArrayList<UnityHostListener>();
    /**
     * These two queues fill while dispatching is true, and flushPendingListeners applies them once
     * the loop ends.
     */
    private List<UnityHostListener> pendingAddListeners = new ArrayList<UnityHostListener>();
    private List<UnityHostListener> pendingRemoveListeners = new ArrayList<UnityHostListener>();
    /**
     * While true, a listener loop is running. Adds and removes are queued so the listeners list is
     * not changed mid-iteration. The loops hold the instance's lock, so an add or remove from
     * another thread waits for the loop to end.
     */
    private boolean dispatching = false;

    private static UnityHost instance;
    private Activity activity;

    public String gameObjectName = null;
    /**
     * Next code handed out by getNextRequestCode.
     */
    private int requestCode = 1024;
    /**
     * Set only by getRootActivity, which makes it true when the Unity player's current activity
     * was found; it decides whether sendMessage forwards to Unity.
     */
    private boolean unityPlayerActive = false;
    private String applicationPublicKeyData;

    private int activityState = ACTIVITY_STATE_NONE;

    public int activityState() {
        return this.activityState;
    }

    /**
     * Outside a dispatch, the new listener is at once sent each callback the current state has
     * passed; in ACTIVITY_STATE_STARTED (2), for example, it gets onCreate and onStart but not
     * onResume. The lock is reentrant, so a listener calling this from inside its own callback
     * gets past synchronized; the dispatching check is what keeps the list from changing mid-loop.
     */
    public void addListener( UnityHostListener listener ) {
        synchronized (this) {
            if (this.dispatching) {
                pendingAddListeners.add( listener );
            } else {
                this.listeners.add( listener );
                if (this.activityState >= ACTIVITY_STATE_CREATED) {
                    listener.onCreate();
                }
                if (this.activityState >= ACTIVITY_STATE_STARTED) {
                    listener.onStart();
                }
                if (this.activityState >= ACTIVITY_STATE_RESUMED) {
                    listener.onResume();
                }
            }
        }
    }

    /**
     * Fragment transactions must run on the main thread. A caller on another thread blocks until
     * the runnable has attached, even when it attached before the wait began. An interrupt ends
     * the wait early, and this returns anyway.
     */
    public void bindToActivity( @Nullable final Activity activity ) {
        if (MainThreadHandler.isMainThread()) {
            this.attachActivity( activity );
        } else {
            // A one-element array lets the anonymous runnable set the flag that the waiting thread
            // reads.
            final boolean[] attached = { false };
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    UnityHost.this.attachActivity( activity );
                    synchronized ( syncRoot ) {
                        attached[0] = true;
                        syncRoot.notifyAll();
                    }
                }
            };
            // The caller is not on the main thread, so execute posts the runnable, and
            // attachActivity runs later on the main looper.
            new MainThreadHandler().execute( runnable );
            // Block until the main thread has attached the fragment
            try {
                synchronized ( syncRoot ) {
                    while (!attached[0]) {
                        syncRoot.wait();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves the fragment from the old activity's fragment manager to the new one. A null activity
     * only detaches, and the same activity does nothing. executePendingTransactions makes each
     * commit take effect at once, so the removal is done before the add, and the fragment is
     * attached before bindToActivity's waiter is released.
     */
    private void attachActivity( Activity activity ) {
        Activity oldActivity = this.getActivity();
        if (oldActivity != activity) {
            if (oldActivity != null) {
                FragmentManager fragmentManager = oldActivity.getFragmentManager();
                fragmentManager.beginTransaction().remove( UnityHost.instance ).commit();
                fragmentManager.executePendingTransactions();
            }
            if (activity != null) {
                FragmentManager fragmentManager = activity.getFragmentManager();
                fragmentManager.beginTransaction().add( UnityHost.instance, logTag ).commit();
                fragmentManager.executePendingTransactions();
            }
            this.activity = activity;
        }
    }

    /**
     * Runs after dispatching has been cleared and inside the lifecycle method's lock, so the calls
     * below take the direct path. Queued removals are applied before queued additions, and each is
     * sent its closing or replayed callbacks.
     */
    private void flushPendingListeners() {
        if (pendingRemoveListeners.size() > 0) {
            for (UnityHostListener listener : pendingRemoveListeners) {
                removeListener( listener );
            }
            pendingRemoveListeners.clear();
        }
        if (pendingAddListeners.size() > 0) {
            for (UnityHostListener listener : pendingAddListeners) {
                addListener( listener );
            }
            pendingAddListeners.clear();
        }
    }

    /**
     * Creates the fragment on first use; setRetainInstance keeps the same fragment object when the
     * activity is re-created for a configuration change.
     */
    public static UnityHost getInstance() {
        if (UnityHost.instance == null) {
            // instance must be stored before bindToActivity, because attachActivity's transactions
            // refer to UnityHost.instance; if no Unity activity is found, the fragment stays
            // detached until bindToActivity is called.
            UnityHost.instance = new UnityHost();
            UnityHost.instance.setRetainInstance( true );
            Activity activity = UnityHost.instance.getRootActivity();
            if (activity != null) {
                UnityHost.instance.bindToActivity( activity );
            }
        }
        return UnityHost.instance;
    }

    /**
     * getApplication, getApplicationContext and getPackageName read the stored activity directly,
     * so they throw NullPointerException until attachActivity or getRootActivity has set it.
     */
    public Application getApplication() {
        return this.activity.getApplication();
    }

    public Context getApplicationContext() {
        return this.activity.getApplicationContext();
    }

    /**
     * Rebuilds the key from the data given to setApplicationPublicKeyData; it returns null when
     * that data is missing or empty, or when it fails to parse.
     */
    public final String getApplicationPublicKey() {
        String result = null;
        if (this.applicationPublicKeyData == null || this.applicationPublicKeyData.isEmpty()) {
            Log.d( UnityHost.logTag, "application public key is not specified" );
        } else {
            // Data layout: 2-digit part count, then a 2-digit index and 2-digit length per part, then the part texts
            try {
                int partCount = Integer.parseInt( this.applicationPublicKeyData.substring( 0, 2 ) );
                String parts[] = new String[partCount];
                int order[] = new int[partCount + 1];
                // idx marks where the part texts start, right after the header of 2 + 4 ×
                // partCount characters. Example: for "0201020003xyabc", partCount is 2 and idx
                // starts at 10; entry 0 gives index 1 and length 2, so parts[1] = "xy"; entry 1
                // gives index 0 and length 3, so parts[0] = "abc"; the result is "abcxy".
                int idx = 2 + partCount * 4;
                for (int i = 0; i < partCount; ++i) {
                    int start = 2 + i * 4;
                    order[i] = Integer.parseInt( this.applicationPublicKeyData.substring( start, start + 2 ) );
                    int partLen = Integer.parseInt( this.applicationPublicKeyData.substring( start + 2, start + 4 ) );
                    parts[order[i]] = this.applicationPublicKeyData.substring( idx, idx + partLen );
                    idx += partLen;
                }
                // result is assigned only after the parse loop finishes, so an exception there
                // leaves it null, for instance from non-digit text, a part index at or above
                // partCount, or data too short for a length.
                result = "";
                for (int i = 0; i < partCount; ++i) {
                    result += parts[i];
                }
            } catch ( Throwable e ) {
                Log.e( UnityHost.logTag, "failed to get the application public key" );
            }

        }
        return result;
    }

    /**
     * Returns null unless external storage is mounted; it also returns null when the path is empty
     * or the lookup throws.
     */
    public final String getExternalStoragePath() {
        String result = null;
        try {
            String state = Environment.getExternalStorageState();
            if (state.equals( Environment.MEDIA_MOUNTED )) {
                result = Environment.getExternalStorageDirectory().getAbsolutePath();
                if (result.length() == 0) {
                    Log.e( UnityHost.logTag, "Failed to get path to external storage" );
                    result = null;
                }
            }
        } catch ( Throwable e ) {
            Log.e( UnityHost.logTag, "Failed to get path to external storage" );
        }
        return result;
    }

    /**
     * Goes through getRootActivity, so a call here can also fill in the stored activity.
     */
    public final String getInternalStoragePath() {
        String result = null;
        Activity activity = this.getRootActivity();
        if (activity != null) {
            try {
                result = activity.getApplicationContext().getFilesDir().getAbsolutePath();
            } catch ( Throwable e ) {
                Log.e( UnityHost.logTag, "Failed to get path to internal storage" );
            }
        }
        return result;
    }

    /**
     * Post-increment: the first call returns 1024 and the next 1025, so successive callers get
     * distinct codes.
     */
    public int getNextRequestCode() {
        return this.requestCode++;
    }

    public String getPackageName() {
        return this.activity.getPackageName();
    }

    /**
     * Falls back to the Unity player's current activity only while none is stored; the result is
     * cached, so later changes to currentActivity are not seen. Catching Throwable also covers the
     * Unity player class being absent at run time, which leaves unityPlayerActive false.
     */
    public Activity getRootActivity() {
        if (this.activity == null) {
            try {
                this.activity = com.unity3d.player.UnityPlayer.currentActivity;
                this.unityPlayerActive = (this.activity != null);
            } catch ( Throwable e) {
                this.activity = null;
                this.unityPlayerActive = false;
            }
        }
        return this.activity;
    }

    /**
     * True while the fragment is added to an activity, that is, after attachActivity has run with
     * a non-null activity.
     */
    public boolean isBinded() {
        return isAdded();
    }

    public boolean isUnityPlayer() {
        return this.unityPlayerActive;
    }

    /**
     * Each relay follows the same steps: set dispatching, notify the listeners, clear it, then
     * flush the queued changes, all under the lock that addListener and removeListener use. Every
     * result goes to every listener, so each one must check requestCode itself.
     */
    public synchronized void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        this.dispatching = true;
        Log.d( UnityHost.logTag, String.format( "send 'onActivityResult' to %d listeners", this.listeners.size() ) );
        for (UnityHostListener listener : this.listeners) {
            listener.onActivityResult( requestCode, resultCode, data );
        }
        this.dispatching = false;
        flushPendingListeners();
    }

    public synchronized void onCreate( Bundle savedInstanceState ) {
        Log.d( UnityHost.logTag, "onCreate" );
        super.onCreate( savedInstanceState );
        this.activityState = ACTIVITY_STATE_CREATED;
        this.dispatching = true;
        Log.d( UnityHost.logTag, String.format( "send 'onCreate' to %d listeners", this.listeners.size() ) );
        for (UnityHostListener listener : this.listeners) {
            listener.onCreate();
        }
        this.dispatching = false;
        flushPendingListeners();
    }

    /**
     * Unlike the other relays, this one tells the listeners before calling super.onDestroy.
     */
    public synchronized void onDestroy() {
        this.activityState = ACTIVITY_STATE_DESTROYED;
        this.dispatching = true;
        Log.d( UnityHost.logTag, String.format( "send 'onDestroy' to %d listeners", this.listeners.size() ) );
        for (UnityHostListener listener : this.listeners) {
            listener.onDestroy();
        }
        this.dispatching = false;
        flushPendingListeners();
        super.onDestroy();
    }

    public synchronized void onPause() {
        super.onPause();
        this.activityState = ACTIVITY_STATE_PAUSED;
        this.dispatching = true;
        Log.d( UnityHost.logTag, String.format( "send 'onPause' to %d listeners", this.listeners.size() ) );
        for (UnityHostListener listener : this.listeners) {
            listener.onPause();
        }
        this.dispatching = false;
        flushPendingListeners();
    }

    public synchronized void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        this.dispatching = true;
        Log.d( UnityHost.logTag, String.format( "send 'onRequestPermissionsResult' to %d listeners", this.listeners.size() ) );
        for (UnityHostListener listener : this.listeners) {
            listener.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }
        this.dispatching = false;
        flushPendingListeners();
    }

    public synchronized void onResume() {
        super.onResume();
        this.activityState = ACTIVITY_STATE_RESUMED;
        this.dispatching = true;
        Log.d( UnityHost.logTag, String.format( "send 'onResume' to %d listeners", this.listeners.size() ) );
        for (UnityHostListener listener : this.listeners) {
            listener.onResume();
        }
        this.dispatching = false;
        flushPendingListeners();
    }

    public synchronized void onStart() {
        super.onStart();
        this.activityState = ACTIVITY_STATE_STARTED;
        this.dispatching = true;
        Log.d( UnityHost.logTag, String.format( "send 'onStart' to %d listeners", this.listeners.size() ) );
        for (UnityHostListener listener : this.listeners) {
            listener.onStart();
        }
        this.dispatching = false;
        flushPendingListeners();
    }

    public synchronized void onStop() {
        super.onStop();
        this.activityState = ACTIVITY_STATE_STOPPED;
        this.dispatching = true;
        Log.d( UnityHost.logTag, String.format( "send 'onStop' to %d listeners", this.listeners.size() ) );
        for (UnityHostListener listener : this.listeners) {
            listener.onStop();
        }
        this.dispatching = false;
        flushPendingListeners();
    }

    /**
     * Outside a dispatch, the removed listener is sent the closing callbacks the current state has
     * not yet reached. In ACTIVITY_STATE_RESUMED (3) it gets onPause, onStop and onDestroy; in
     * ACTIVITY_STATE_PAUSED (4) it gets only onStop and onDestroy.
     */
    public void removeListener( UnityHostListener listener ) {
        synchronized (this) {
            if (this.dispatching) {
                pendingRemoveListeners.add( listener );
            } else {
                this.listeners.remove( listener );
                if (this.activityState < ACTIVITY_STATE_PAUSED) {
                    listener.onPause();
                }
                if (this.activityState < ACTIVITY_STATE_STOPPED) {
                    listener.onStop();
                }
                if (this.activityState < ACTIVITY_STATE_DESTROYED) {
                    listener.onDestroy();
                }
            }
        }
    }

    public void sendMessage(String gameObject, String methodName ) {
        this.sendMessage( gameObject, methodName, null );
    }

    /**
     * A null parameter is sent as an empty string. A null method name always throws. A null game
     * object throws only when the Unity player is active, and when it is not active the call is
     * only logged.
     */
    public void sendMessage(String gameObject, String methodName, String parameter ) {
        if (parameter == null) {
            parameter = "";
        }
        if (methodName == null) {
            Log.d( UnityHost.logTag, "ERR: method name can't be null" );
            throw new NullPointerException( "method name can't be null" );
        } else {
            Log.d( UnityHost.logTag, String.format( "Call '%s.%s( \"%s\" )'", gameObject, methodName, parameter ) );
            if (this.unityPlayerActive) {
                if (gameObject == null) {
                    Log.d( UnityHost.logTag, "ERR: game object name can't be null" );
                    throw new NullPointerException( "game object name can't be null" );
                } else {
                    com.unity3d.player.UnityPlayer.UnitySendMessage( gameObject, methodName, parameter );
                }
            }
        }
    }

    /**
     * Stores the packed data as given; getApplicationPublicKey parses it again on every call.
     */
    public void setApplicationPublicKeyData( String data ) {
        this.applicationPublicKeyData = data;
    }
}
