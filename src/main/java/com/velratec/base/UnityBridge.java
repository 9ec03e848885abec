/*
 * Sends messages into the Unity scene through the shared UnityHost, addressed to the game object
 * named in gameObjectName, with no parameter, a string, or a JSON object turned into text by
 * toString.
 */
package com.velratec.base;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

public class UnityBridge {
    public String gameObjectName = null;

    public void sendUnityMessage( @NonNull String methodName ) {
        UnityHost.getInstance().sendMessage( this.gameObjectName, methodName, null );
    }

    public void sendUnityMessage( @NonNull String methodName, @Nullable String parameter ) {
        UnityHost.getInstance().sendMessage( this.gameObjectName, methodName, parameter );
    }

    public void sendUnityMessage( @NonNull String methodName, @Nullable JSONObject parameter ) {
        // A null JSON object becomes a null parameter, which UnityHost.sendMessage then replaces
        // with an empty string; gameObjectName must be set first or an active Unity player makes
        // the send throw.
        String parameterValue;
        if (parameter != null) {
            parameterValue = parameter.toString();
        } else {
            parameterValue = null;
        }
        UnityHost.getInstance().sendMessage( this.gameObjectName, methodName, parameterValue );
    }
}
