/*
 * Launches a billing flow from a PendingIntent carried in the launch Intent and passes the
 * activity result to the active IapService. onCreate reads the request code and the PendingIntent.
 * onStart sends the PendingIntent once through startIntentSenderForResult. onActivityResult
 * finishes the activity only when the service accepts the result. The flowStarted flag, seeded
 * from savedInstanceState, stops repeated onStart calls and recreation from sending it again.
 */
package com.velratec.iap.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

public class IapActivity extends Activity
{
    @Override public void onBackPressed() {
        // block back button key event
    }

    @Override protected void onActivityResult(int requestCode,
                                              int resultCode,
                                              Intent data)
    {
        IapService service = IapService.getActiveService();
        // When no service is active, or the service declines the result, the base class handles it
        // and this activity does not finish.
        if (service == null || !service.handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        requestCode = extras.getInt("requestCode");
        pendingIntent = extras.getParcelable("pendingIntent");
        // a recreated activity has launched the flow already, and its result comes here
        flowStarted = savedInstanceState != null;
    }

    @Override protected void onStart() {
        super.onStart();

        IapDebug.logDebug("uxIapActivity", "Starting IAP Activity");
        if (flowStarted)
            return;
        flowStarted = true;
        try {
            // The empty fill-in Intent and the three zero flag arguments add no extra data and
            // change no launch flags.
            startIntentSenderForResult(
                    pendingIntent.getIntentSender(),
                    requestCode, new Intent(),0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            IapDebug.logError("uxIapActivity",
                    "failed to send intent: " + e.getLocalizedMessage());
            e.printStackTrace();

            IapService.getActiveService()
                    .handleActivityResult(requestCode, IapResult.IAP_UNKNOWN_EXCEPTION, null);
            finish();
        }
    }

    @Override protected void onStop() {
        IapDebug.logDebug("uxIapActivity", "Stopping IAP Activity");
        super.onStop();
    }

    private int requestCode;
    private PendingIntent pendingIntent;
    private boolean flowStarted;
}
