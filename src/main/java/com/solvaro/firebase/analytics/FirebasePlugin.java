/*
 * Enables Firebase Analytics collection on the instance obtained for UnityPlayer.currentActivity,
 * which the game's activity sets when it is created.
 */
package com.solvaro.firebase.analytics;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;

public class FirebasePlugin {
    /**
     * Sets up Firebase Analytics for the game's activity. FirebaseApp must be initialized first.
     */
    public static void configure() {
        FirebaseAnalytics.getInstance(UnityPlayer.currentActivity).setAnalyticsCollectionEnabled(true);
    }
}
