/*
 * Runs the store's purchase screen for one request. The launcher passes a request code and a
 * PendingIntent in the extras. onStart fires the intent sender once, and onActivityResult hands
 * the outcome to the active IapService, finishing only if the service accepts it. If the send
 * fails, the service gets IAP_UNKNOWN_EXCEPTION and the activity closes. flowStarted stops a
 * restart or a recreated activity from launching the flow a second time.
 */
package org.galvivo.iap.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import org.galvivo.foundation.Log;

public class IapActivity extends Activity {

    private PendingIntent pendingIntent;
    private int requestCode;
    private boolean flowStarted;

    public static final String KEY_REQUEST_CODE = "requestCode";
    public static final String KEY_PENDING_INTENT = "pendingIntent";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IapService service = IapService.getActiveService();
        // If there is no active service or it does not claim this result, the result goes to the
        // superclass and the activity stays open.
        if (service == null || !service.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
        else
            finish();
    }

    // Back presses are ignored while the purchase flow is shown
    @Override
	public void onBackPressed() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        requestCode = extras.getInt(KEY_REQUEST_CODE);
        pendingIntent = extras.getParcelable(KEY_PENDING_INTENT);
        // A recreated activity has launched the flow already, and its result comes here
        flowStarted = savedInstanceState != null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("HiveIapActivity", "Starting IapActivity");
        if (flowStarted)
            return;
        flowStarted = true;
        try {
            // The fill-in intent is empty and all three flag arguments are zero, so the
            // PendingIntent is sent exactly as it was built.
            startIntentSenderForResult(pendingIntent.getIntentSender(),  requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException exception) {
            Log.e("HiveIapActivity", "failed to send intent: %s", exception.getLocalizedMessage());
            exception.printStackTrace();
            IapService service = IapService.getActiveService();
            if (service != null)
                service.handleActivityResult(requestCode, IapResult.IAP_UNKNOWN_EXCEPTION, null);
            finish();
        }
    }

    @Override
    protected void onStop() {
        Log.d("HiveIapActivity", "Stopping IapActivity");
        super.onStop();
    }
}
