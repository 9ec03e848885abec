/*
 * Hosts the resolution of a failed Play services connection for GameCenter.
 * createConnectionResolver builds the launching intent; onCreate reads the mode, request code and
 * ConnectionResult from its extras; onStart starts the resolution once; and onActivityResult
 * passes the outcome to GameCenter.handleResultOfConnectionResolver and finishes. A failure to
 * start the resolution is reported as RESULT_FAILED.
 */
package org.galvivo.gamecenter.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;

import org.galvivo.foundation.Log;

public class ProxyActivity extends Activity {

    private static final String TAG = "HiveGameCenter";

    public static final String ACTIVITY_MODE_KEY             = "activityMode";
    public static final String REQUEST_CODE_KEY              = "requestCode";
    public static final String CONNECTION_RESULT_KEY         = "connectionResult";

    public static final int ACTIVITY_MODE_CONNECTION_RESOLVER = 1;

    /**
     * RESULT_FAILED is used only when the resolution intent cannot be sent; RESULT_OK has the same
     * value as Activity.RESULT_OK.
     */
    public static final int RESULT_FAILED = -100;
    public static final int RESULT_OK = -1;

    private int requestCode;
    private int activityMode;
    private ConnectionResult connectionResult;
    /**
     * Prevents a second launch, because onStart runs again when the resolution UI closes and the
     * activity returns to the foreground.
     */
    private boolean resolverStarted;

    private static Intent createActivityIntent(@NonNull final Context context, final int mode) {
        Intent intent = new Intent(context, ProxyActivity.class);
        intent.putExtra(ACTIVITY_MODE_KEY, mode);
        return intent;
    }

    public static Intent createConnectionResolver(@NonNull final Context context, @NonNull final ConnectionResult connectionResult, final int requestCode) {
        Intent intent = createActivityIntent(context, ACTIVITY_MODE_CONNECTION_RESOLVER);
        intent.putExtra(REQUEST_CODE_KEY, requestCode);
        intent.putExtra(CONNECTION_RESULT_KEY, connectionResult);
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the matching request code in resolver mode is consumed; anything else goes to the
        // default handling.
        if (activityMode == ACTIVITY_MODE_CONNECTION_RESOLVER && requestCode == this.requestCode) {
            Log.d(TAG + ".ProxyActivity", "resolver has been finished with resultCode = %d", resultCode);
            GameCenter.handleResultOfConnectionResolver(connectionResult, resultCode, data);
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // A missing mode reads as 0, which is not resolver mode, so onStart then does nothing.
        activityMode = extras.getInt(ACTIVITY_MODE_KEY);
        if (activityMode == ACTIVITY_MODE_CONNECTION_RESOLVER) {
            requestCode = extras.getInt(REQUEST_CODE_KEY);
            connectionResult = extras.getParcelable(CONNECTION_RESULT_KEY);
        }
        // A recreated activity has started the resolver already, and its result comes here
        resolverStarted = savedInstanceState != null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (activityMode == ACTIVITY_MODE_CONNECTION_RESOLVER && !resolverStarted) {
            resolverStarted = true;
            Log.d(TAG + ".ProxyActivity", "Starting resolver");
            try {
                connectionResult.startResolutionForResult(this, requestCode);
            } catch (IntentSender.SendIntentException ex) {
                Log.e(TAG + ".ProxyActivity", "failed to start resolver: " + ex.getLocalizedMessage());
                ex.printStackTrace();
                // Reporting RESULT_FAILED makes GameCenter retry the connection at once.
                GameCenter.handleResultOfConnectionResolver(connectionResult, RESULT_FAILED, null);
                finish();
            }
        }
    }
}
