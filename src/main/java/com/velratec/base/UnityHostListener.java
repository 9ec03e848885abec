package com.velratec.base;

import android.content.Intent;
import android.support.annotation.NonNull;

/**
 * Receives the Unity activity's lifecycle callbacks and activity results relayed by UnityHost.
 */
public interface UnityHostListener {
    void onActivityResult( int requestCode, int resultCode, Intent data );

    void onCreate();

    void onDestroy();

    void onPause();

    void onResume();

    void onStart();

    void onStop();

    default void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults ) {
    }
}
