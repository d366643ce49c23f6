// Stand-in for the Unity engine's UnityPlayerActivity: no engine, rendering or C# bridge; it only
// makes itself UnityPlayer.currentActivity when created, as the engine's player does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    /**
     * Other lifecycle callbacks are inherited from Activity unchanged, whereas Unity's activity
     * forwards pause and resume to its player.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        UnityPlayer.currentActivity = this;
    }
}
