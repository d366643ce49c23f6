/*
 * Checks what starting VortexActivity sets up and when it reports itself as in the foreground.
 */
package com.solvaro.vortex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.google.firebase.FirebaseApp;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VortexActivityTest {
    @Test
    public void startingTheGameSetsUpUnityFirebaseAndPlayServicesCheck() {
        VortexActivity activity = Robolectric.buildActivity(VortexActivity.class).setup().get();

        assertEquals(activity, UnityPlayer.currentActivity);
        // "[DEFAULT]" is the name of Firebase's default app, so this shows the default app was
        // initialized during startup.
        assertEquals("[DEFAULT]", FirebaseApp.getInstance().getName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The Play services check reports a problem under Robolectric, so an error dialog is
        // expected to be showing.
        assertTrue(dialog != null && dialog.isShowing());
    }

    @Test
    public void isForegroundOnlyBetweenResumeAndPause() {
        // Only create and start run here, without resume, so the activity is not yet in the
        // foreground.
        ActivityController<VortexActivity> controller = Robolectric.buildActivity(VortexActivity.class).create().start();
        assertFalse(controller.get().isForeground());
        controller.resume();
        assertTrue(controller.get().isForeground());
        controller.pause();
        assertFalse(controller.get().isForeground());
    }
}
