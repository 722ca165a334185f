/*
 * Runs StartupChecks under Robolectric, where Google Play services are unavailable and location
 * settings checks fail, to show which dialogs appear, when the activity finishes, and which
 * activity results call the listeners and count down the completion latch.
 */
package com.zaldalor.shipping.general.timeAndLocation.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import com.zaldalor.shipping.general.timeAndLocation.location.ArlLocationProvider.StartupChecks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupChecksTest {
    /**
     * A fully set up Activity, since the checks show dialogs on it and can finish it.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void missingPlayServicesShowGooglesDialogAndCancellingItFinishesTheActivity() {
        // The public check answers false and shows the Play services error dialog; cancelling that
        // dialog finishes the activity once the main looper has run.
        assertFalse(StartupChecks.isGooglePlayServicesAreAvailable(activity));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void internalAndWorkaroundChecksShowNoDialog() {
        // The internal and workaround variants give the same answer without showing any dialog.
        assertFalse(StartupChecks.isGooglePlayServicesAreAvailableInternal(activity));
        assertFalse(StartupChecks.isGooglePlayServicesAreAvailableWorkaround(activity));
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedSettingsCheckLeavesTheListenerUncalled() throws Exception {
        int[] calls = {0};
        // checkAll sends an asynchronous location settings request, and its listener must never
        // run here.
        StartupChecks.checkAll(activity, () -> calls[0]++);

        // A second request through the same client answers after the first one.
        Task<?> probe = LocationServices.getSettingsClient(activity).checkLocationSettings(StartupChecks.locationSettingsRequest);
        // Polls at most 100 times, idling the main looper and sleeping 20 ms each time, about two
        // seconds in all, because the result arrives asynchronously.
        for (int i = 0; i < 100 && !probe.isComplete(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The probe failing with an ApiException means the earlier checkAll request has failed as
        // well, and the zero count shows its listener was skipped.
        assertTrue(probe.getException() instanceof ApiException);
        assertEquals(0, calls[0]);
    }

    @Test
    public void acceptedSettingsRunThePlayServicesCheckAndOnlyAnAcceptedResolutionCompletesTheChecks() {
        int[] checks = {0};
        int[] enabled = {0};
        StartupChecks.checkAll(activity, () -> checks[0]++);

        // With request code 1 a cancelled result shows no dialog, while RESULT_OK runs the Play
        // services check, whose dialog appears, yet neither listener has been called.
        StartupChecks.handleActivityResult(1, Activity.RESULT_CANCELED, null, () -> enabled[0]++);
        assertNull(ShadowDialog.getLatestDialog());
        StartupChecks.handleActivityResult(1, Activity.RESULT_OK, null, () -> enabled[0]++);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, enabled[0]);

        // With request code 9000 the passed listener runs for either result, but only RESULT_OK
        // also calls the checkAll listener and counts the latch down from 1 to 0, so a cancelled
        // resolution leaves the checks incomplete.
        StartupChecks.handleActivityResult(9000, Activity.RESULT_CANCELED, null, () -> enabled[0]++);
        assertEquals(1, enabled[0]);
        assertEquals(0, checks[0]);
        assertEquals(1, StartupChecks.getChecksCompletedLatch().getCount());

        StartupChecks.handleActivityResult(9000, Activity.RESULT_OK, null, () -> enabled[0]++);
        assertEquals(2, enabled[0]);
        assertEquals(1, checks[0]);
        assertEquals(0, StartupChecks.getChecksCompletedLatch().getCount());
    }
}
