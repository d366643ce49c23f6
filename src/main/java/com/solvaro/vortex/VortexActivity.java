/*
 * Hosts the Unity player as the main activity: it checks Google Play services on create and on
 * each resume, starts Firebase and its plugin, and reports through isForeground whether it sits
 * between onResume and onPause, which the notification job reads to skip notifications while the
 * app is visible.
 */
package com.solvaro.vortex;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.solvaro.firebase.analytics.FirebasePlugin;
import com.solvaro.notifications.ILocalNotificationActivity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class VortexActivity extends UnityPlayerActivity implements ILocalNotificationActivity {

    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Starts false, so an activity that is created but not yet resumed counts as background.
     */
    private boolean _isForeground = false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Check if google play service are available
        checkPlayServices();

        // Initialize Firebase lib before FirebasePlugin configuration
        FirebaseApp.initializeApp(UnityPlayer.currentActivity.getApplicationContext());

        // Configure FirebasePlugin
        FirebasePlugin.configure();
    }

    @Override
    protected void onPause() {
        super.onPause();
        _isForeground = false ;
    }

    @Override
    protected void onResume() {
        super.onResume();
        _isForeground = true;
        checkPlayServices();
    }

    @Override
    public boolean isForeground() {
        return _isForeground;
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // A dialog appears only when the user can resolve the problem; in every failing case false
        // is returned, and both callers ignore the result.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }
}
