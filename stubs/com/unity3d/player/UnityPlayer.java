// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), which cannot be had here.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The player view the activity shows (draws nothing) and the native-to-Unity message call.
 */
public class UnityPlayer extends FrameLayout {
    /** Every message sent to the game, as "gameObject.method(arg)", oldest first. */
    public static final List<String> messages = new ArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
    }

    /**
     * Only recorded here; Unity calls that object's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String arg) {
        String message = gameObject + "." + method + "(" + arg + ")";
        Log.i("Unity", "UnitySendMessage " + message);
        messages.add(message);
    }
}
