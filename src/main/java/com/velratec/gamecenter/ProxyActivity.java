/*
 * Runs the resolution flow of a Google Play services ConnectionResult in its own activity and
 * passes the outcome to GameCenter. createConnectionResolver builds the launch Intent with the
 * mode, the request code and the ConnectionResult as extras. onCreate reads them back, onStart
 * starts the resolution once, and onActivityResult forwards the matching result and finishes. The
 * resolverStarted flag keeps a restart or a recreation from launching the resolution a second
 * time. If the resolution cannot be started, GameCenter gets RESULT_FAILED with null data instead.
 */
package com.velratec.gamecenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;

import org.galvivo.foundation.Log;
import org.galvivo.gamecenter.googleplay.GameCenter;

public class ProxyActivity extends Activity {
    /**
     * Equals Activity.RESULT_OK, so resolver result codes and this constant compare equal.
     */
    public final static int RESULT_OK = -1;
    /**
     * Sent to GameCenter in place of a resolver result code when startResolutionForResult throws.
     */
    public final static int RESULT_FAILED = -100;

    public final static String CONNECTION_RESULT_KEY = "connectionResult";
    public final static String REQUEST_CODE_KEY = "requestCode";

    public final static String ACTIVITY_MODE_KEY = "activityMode";

    /**
     * The only mode that onStart and onActivityResult act on. With any other mode value the
     * activity does nothing of its own.
     */
    public final static int ACTIVITY_MODE_CONNECTION_RESOLVER = 1;

    public static Intent createConnectionResolver(
            @NonNull Context packageContext,
            @NonNull ConnectionResult connectionResult,
            int requestCode)
    {
        Intent intent = createActivityIntent(packageContext,
                ProxyActivity.ACTIVITY_MODE_CONNECTION_RESOLVER);
        intent.putExtra(ProxyActivity.REQUEST_CODE_KEY, requestCode);
        intent.putExtra(ProxyActivity.CONNECTION_RESULT_KEY, connectionResult);
        return intent;
    }

    /**
     * Back does nothing here, so the activity closes only through finish(), either when the
     * matching result arrives or when the start fails.
     */
    @Override public void onBackPressed() {
        // block back button key event
    }

    @Override protected void onActivityResult(int requestCode,
                                              int resultCode,
                                              Intent data)
    {
        // Results with another request code, or in another mode, go to the base class and leave
        // the activity open.
        if (activityMode == ACTIVITY_MODE_CONNECTION_RESOLVER &&
                requestCode == this.requestCode)
        {
            Log.d("uxGameCenterProxyActivity", "resolver has been finished");

            GameCenter.handleResultOfConnectionResolver(
                    connectionResult, resultCode, data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Precondition: the activity is launched with the Intent from createConnectionResolver. An
        // Intent without extras makes getExtras return null, and the next line then throws.
        Bundle extras = getIntent().getExtras();
        // A missing mode extra reads as 0, which matches no mode.
        activityMode = extras.getInt(ACTIVITY_MODE_KEY);
        if (activityMode == ACTIVITY_MODE_CONNECTION_RESOLVER) {
            requestCode = extras.getInt(REQUEST_CODE_KEY);
            connectionResult = extras.getParcelable(CONNECTION_RESULT_KEY);
        }
        // a recreated activity has started the resolver already, and its result comes here
        resolverStarted = savedInstanceState != null;
    }

    @Override protected void onStart() {
        super.onStart();

        // onStart runs again after every stop. This flag, not the lifecycle, makes the resolution
        // start at most once per activity instance.
        if (activityMode == ACTIVITY_MODE_CONNECTION_RESOLVER && !resolverStarted) {
            // The flag is set before the call, so the failure path also counts as started.
            resolverStarted = true;
            Log.d("uxGameCenterProxyActivity", "Starting resolver");
            try {
                connectionResult.startResolutionForResult(this, requestCode);
            } catch (IntentSender.SendIntentException e) {
                Log.e("uxGameCenterProxyActivity",
                        "failed to start resolver: " + e.getLocalizedMessage());
                e.printStackTrace();

                GameCenter.handleResultOfConnectionResolver(
                        connectionResult,
                        RESULT_FAILED,
                        null
                );
                finish();
            }
        }
    }

    private static Intent createActivityIntent(
            @NonNull Context packageContext,
            int activityMode)
    {
        Intent intent = new Intent(packageContext, ProxyActivity.class);
        intent.putExtra(ACTIVITY_MODE_KEY, activityMode);
        return intent;
    }

    private ConnectionResult connectionResult;
    private int requestCode;
    private int activityMode;
    private boolean resolverStarted;

}
