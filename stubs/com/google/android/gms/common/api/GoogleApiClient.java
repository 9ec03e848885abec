package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Google Play Games services (they can't be had here): the connection to Play Games. A connect reports on the main thread: SERVICE_MISSING
 * without a resolution while Play services (com.google.android.gms) is not installed,
 * SIGN_IN_REQUIRED with the account chooser as resolution while the device has no Google account,
 * otherwise connected as the first Google account.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(@Nullable Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult connectionResult);
    }

    public static class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) {
            client = new GoogleApiClient(context);
        }

        public Builder addApi(String api) {
            // The API argument is ignored. It is a plain string here rather than the library's Api
            // object.
            return this;
        }

        public Builder addScope(String scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            // A second call replaces the first callbacks, unlike the library, which keeps every
            // listener that was added.
            client.connectionCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.connectionFailedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    private final Context context;
    private ConnectionCallbacks connectionCallbacks;
    private OnConnectionFailedListener connectionFailedListener;
    private boolean connecting = false;
    private boolean connected = false;

    private GoogleApiClient(Context context) {
        this.context = context.getApplicationContext();
    }

    @Nullable
    public Account getAccount() {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0] : null;
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                ConnectionResult failure = null;
                try {
                    // The outcome rests only on the installed package and the device's accounts.
                    // No Play Games sign-in or scope consent takes place.
                    context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
                    if (getAccount() == null) {
                        PendingIntent chooser = PendingIntent.getActivity(context, 0, AccountManager.newChooseAccountIntent(
                                null, null, new String[]{"com.google"}, null, null, null, null), PendingIntent.FLAG_IMMUTABLE);
                        failure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, chooser);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    failure = new ConnectionResult(ConnectionResult.SERVICE_MISSING, null);
                }
                if (failure != null) {
                    connectionFailedListener.onConnectionFailed(failure);
                } else {
                    connected = true;
                    connectionCallbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }
}
