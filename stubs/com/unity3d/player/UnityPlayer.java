/*
 * Stand-in for Unity's player class. The engine that loads this plug-in is not rebuilt here; this
 * holds only what the plug-in reads: the activity that Unity runs in.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
