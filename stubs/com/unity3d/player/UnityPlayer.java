// Stand-in for the Unity engine's UnityPlayer: only the member that this project reads.
package com.unity3d.player;

import android.app.Activity;

/**
 * Unlike Unity's UnityPlayer, a view that runs the engine, this has only currentActivity.
 */
public class UnityPlayer {
    /** The game's running activity, set when it is created. */
    public static Activity currentActivity;
}
