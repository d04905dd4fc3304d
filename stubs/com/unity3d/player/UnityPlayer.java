/*
 * Stand-in for the Unity player, which cannot be had here: it holds only the static
 * currentActivity that the player keeps and that ViewTracker.findUnityActivity() reads.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
