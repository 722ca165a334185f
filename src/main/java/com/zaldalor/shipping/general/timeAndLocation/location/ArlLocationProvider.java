/*
 * Runs location updates as an Android Service: each start command turns its Intent into
 * ArlLocationProviderOptions, optionally goes foreground, stops any running
 * ScheduledUpdateRunnableHandler and posts a new one on a private HandlerThread. setOptions swaps
 * options while the service runs, restarts the cycle the same way and announces it through a local
 * broadcast, while get() reads the last stored location from LocationStorage. The static instance
 * field is set in onCreate and cleared in onDestroy, so getInstance() returns null whenever the
 * service is not alive. StartupChecks is an Activity-side helper that must run first: it verifies
 * the location settings, then Play services availability, and on success opens a shared latch and
 * notifies a listener.
 */
package com.zaldalor.shipping.general.timeAndLocation.location;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.view.KeyEvent;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zaldalor.shipping.general.timeAndLocation.ArlTimeAndLocationLoggerProvider;
import com.zaldalor.shipping.general.timeAndLocation.NotificationBuilder;
import com.zaldalor.shipping.timeAndLocation.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;

public final class ArlLocationProvider extends Service {

    public static final String CHANNEL_ID = "location_provider_id";
    public static final String CHANNEL_NAME = "Location provider service";
    /**
     * Android requires a non-zero id for startForeground; this id names the ongoing notification
     * built in startForeground().
     */
    public static final int FOREGROUND_SERVICE_ID = 100;
    /**
     * Used as the request code of the Play services error dialog and matched in
     * handleActivityResult; it must differ from REQUEST_CHECK_SETTINGS (1) so the two results can
     * be told apart.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Stays null until the first start command, and isNotStarted() treats null as "no update cycle
     * running".
     */
    private ScheduledUpdateRunnableHandler updateRunnable;

    private static ArlLocationProvider instance;
    /**
     * Constructed with the service but started only in onCreate; its looper runs every update
     * runnable off the main thread.
     */
    private HandlerThread updateHandlerThread = new HandlerThread(ArlLocationProvider.class.getName());
    private Handler updateHandler;
    private ArlLocationProviderOptions options;
    /**
     * Set when the class loads, so the lifecycle methods and StartupChecks can log before create()
     * runs; create() sets it again.
     */
    private static Logger logger = ArlTimeAndLocationLoggerProvider.get(ArlLocationProvider.class);

    // region public static members

    public static synchronized ArlLocationProvider getInstance() {
        // When the service is not running, this logs an error and still returns null, so callers
        // must check the result.
        if (instance == null) {
            if (logger != null)
                logger.error("Location provider is not started.");
        }

        return instance;
    }

    public static class Events {
        public static class OptionsChanged {
            /**
             * Built from the nested class's binary name, e.g.
             * "com.zaldalor.shipping.general.timeAndLocation.location.ArlLocationProvider$Events$OptionsChanged.INTENT".
             */
            public static final String INTENT = OptionsChanged.class.getName() + ".INTENT";
        }
    }

    public static class StartupChecks {
        public interface ICheckListener {
            void onSuccessCheck();
        }

        private static ICheckListener listener;
        private static Activity activity;
        private static final int REQUEST_CHECK_SETTINGS = 1;
        static LocationRequest locationRequest;
        static LocationSettingsRequest locationSettingsRequest;
        /**
         * Count of one: the first setCheckCompleted releases every waiter, later countdowns do
         * nothing, and nothing resets it, so it stays open for the life of the process.
         */
        private static CountDownLatch checksCompletedLatch = new CountDownLatch(1);

        static CountDownLatch getChecksCompletedLatch() {
            return checksCompletedLatch;
        }

        static {
            // Describes what the settings check must satisfy: high-accuracy updates with zero
            // interval, i.e. as often as the device can deliver.
            locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(0);
            locationRequest.setFastestInterval(0);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);
            // Asks Play services to always show the resolution dialog when settings must change.
            builder.setAlwaysShow(true);
            locationSettingsRequest = builder.build();
        }


        public interface IOnGooglePlayServicesStateChanged {
            void onEnabled();
        }

        public static void checkAll(Activity activity, ICheckListener listener) {
            // These are kept statically, so the latest checkAll call wins. setCheckCompleted calls
            // the listener without a null check, so it must be set before any availability check
            // succeeds.
            StartupChecks.listener = listener;
            StartupChecks.activity = activity;

            // The listeners below are bound to the activity, so they are dropped if it stops
            // before the task completes.
            SettingsClient settingsClient = LocationServices.getSettingsClient(activity);

            Task<LocationSettingsResponse> locationSettingsResponseTask = settingsClient.checkLocationSettings(locationSettingsRequest);
            locationSettingsResponseTask
                    .addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
                        @Override
                        public void onSuccess(LocationSettingsResponse response) {
                            // Settings already satisfy the request, so the chain moves straight on
                            // to the Play services check.
                            StartupChecks.isGooglePlayServicesAreAvailable(activity);
                        }
                    }).addOnFailureListener(activity, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Assumes the task always fails with an ApiException; the status code picks
                    // the branch, and codes other than the two below are ignored.
                    int statusCode = ((ApiException) e).getStatusCode();
                    switch (statusCode) {
                        // The dialog's outcome comes back with REQUEST_CHECK_SETTINGS, and
                        // handleActivityResult runs the Play services check once it is accepted.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            logger.info("Location settings are not satisfied. " +
                                    "Attempting to upgrade location settings ");
                            try {
                                // Show the dialog by calling startResolutionForResult(), and check the
                                // result in onActivityResult().
                                ResolvableApiException rae = (ResolvableApiException) e;
                                rae.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException sie) {
                                logger.info("PendingIntent unable to execute request.");
                            }
                            break;
                        // No dialog can fix this case, so it only logs; the listener is never
                        // called and the latch stays closed.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            logger.error("Location settings are inadequate, and cannot be " +
                                    "fixed here. Fix in Settings.");
                    }
                }
            });
        }

        @MainThread
        public static boolean isGooglePlayServicesAreAvailable(Activity activity) {
            // On a user-resolvable error the handler shows the Play services error dialog; the
            // method's result only reports availability at the time of the call.
            return isGooglePlayServicesAreAvailableImpl(activity, new IOnUserResolvableErrorHandler() {
                @Override
                public void on(GoogleApiAvailability apiAvailability, int resultCode) {
                    Dialog dialog = apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // The user refused to resolve the error; close the activity.
                            activity.finish();
                        }
                    });

                    // Returning false consumes no key, so default handling stays and the back key
                    // can still cancel the dialog and reach onCancel.
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            return false;
                        }
                    });

                    dialog.show();
                }
            });
        }

        private interface IOnUserResolvableErrorHandler {
            @MainThread
            void on(GoogleApiAvailability apiAvailability, int resultCode);
        }

        /**
         * Shortcut handler for {@link #isGooglePlayServicesAreAvailable(Activity)}.
         * It handles google play services state changes requested by {@link #isGooglePlayServicesAreAvailable(Activity)},
         * and the location settings resolution started by {@link #checkAll(Activity, ICheckListener)}.
         *
         * @param requestCode
         * @param resultCode
         * @param data
         * @param callback
         */
        public static void handleActivityResult(int requestCode, int resultCode, Intent data, IOnGooglePlayServicesStateChanged callback) {
            // onEnabled runs for any result of the Play services dialog, but the checks complete
            // only on RESULT_OK; callback must not be null.
            if (requestCode == PLAY_SERVICES_RESOLUTION_REQUEST) {
                callback.onEnabled();

                if (resultCode == Activity.RESULT_OK) {
                    setCheckCompleted();
                }
            } else if (requestCode == REQUEST_CHECK_SETTINGS && resultCode == Activity.RESULT_OK) {
                // Uses the activity kept by the last checkAll call, so checkAll must have run
                // first in this process.
                isGooglePlayServicesAreAvailable(activity);
            }
        }

        private static void setCheckCompleted() {
            // The latch opens before the listener runs, so waiters are released even if the
            // listener throws.
            checksCompletedLatch.countDown();
            listener.onSuccessCheck();
        }

        private static boolean isGooglePlayServicesAreAvailableImpl(Context context, IOnUserResolvableErrorHandler handler) {
            /*
             * Calls the GoogleApiAvailability client to check for the availability of Google Play services
             * by invoking its static method isGooglePlayServicesAvailable(). If Google Play services
             * are available, your app can connect to Google Play services and request data.
             */
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            // Any code other than SUCCESS falls to the default branch; only user-resolvable ones
            // can show UI.
            int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);

            switch (resultCode) {
                case ConnectionResult.SUCCESS:
                    //Fire a signal that initialization is finished
                    setCheckCompleted();
                    return true;
                default:
                    // Errors the user cannot resolve, or a null handler, return false with no
                    // dialog and no completion.
                    if (googleApiAvailability.isUserResolvableError(resultCode)) {
                        //Display user-resolvable error dialog
                        if (handler != null)
                            handler.on(googleApiAvailability, resultCode);
                    }
                    return false;
            }
        }

        /**
         * Shows no dialog, but on success it still opens the latch and calls the last checkAll
         * listener.
         */
        public static boolean isGooglePlayServicesAreAvailableInternal(Context context) {
            return isGooglePlayServicesAreAvailableImpl(context, null);
        }

        /**
         * Behaves exactly like isGooglePlayServicesAreAvailableInternal; both pass a null handler.
         */
        public static boolean isGooglePlayServicesAreAvailableWorkaround(Context context) {
            return isGooglePlayServicesAreAvailableImpl(context, null);
        }
    }

    public static ArlLocationProviderConfigurationFluentContext create(Context androidContext)
    {
        // Assigns the logger again before configuration starts; the service itself is not started
        // by this call.
        logger = ArlTimeAndLocationLoggerProvider.get(ArlLocationProvider.class);

        return new ArlLocationProviderConfigurationFluentContext(androidContext);
    }
    // endregion

    // region private members

    private LocationStorage getStorage() {
        // Storage is looked up through the application context on every call, not cached by the
        // service.
        return LocationStorage.getInstance(getApplicationContext());
    }
    // endregion

    @Override
    public synchronized void onCreate() {
        super.onCreate();

        // Published before the handler thread starts, so getInstance() can return a service whose
        // update cycle is not yet running.
        instance = this;

        // The thread must be started first, because getLooper() has no looper to return from a
        // thread that is not alive.
        this.updateHandlerThread.start();
        this.updateHandler = new Handler(updateHandlerThread.getLooper());

        logger.debug("Created");
    }

    // region lifecycle

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // NULL arrive after service restarting.
        if (intent == null) {
            // Returns without touching options or the update cycle, so nothing new is scheduled
            // for this restart.
            logger.error("Intent was null, flags=" + flags + " bits=" + Integer.toBinaryString(flags));

            // START_STICKY is used for services that are explicitly started and stopped as needed
            return START_STICKY;
        }

        // Every start command replaces options and posts a fresh runnable, after stopping the
        // running one, so only one update cycle runs.
        options = new ArlLocationProviderOptions(intent);

        // Going foreground happens before the cycle is posted, so updates never run while the
        // service is still in the background.
        if (options.doStartForeground()) {
            startForeground();
        }

        if (!isNotStarted()) {
            updateRunnable.stop();
        }

        runLocationUpdateRunnable();

        // START_STICKY is used for services that are explicitly started and stopped as needed
        return START_STICKY;
    }

    private void startForeground() {
        Notification notification = NotificationBuilder.build(this, CHANNEL_NAME, CHANNEL_ID, R.drawable.arl_tal_location_status_bar);

        startForeground(
                FOREGROUND_SERVICE_ID,
                notification);
    }

    private void runLocationUpdateRunnable() {
        // updateRunnable used to stop location signals fetching.
        updateRunnable = new ScheduledUpdateRunnableHandler(getApplicationContext(), options, updateHandler);

        // post makes the runnable execute on the handler thread, never on the caller's thread.
        updateHandler.post(updateRunnable);
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();

        instance = null;

        // quit drops messages still queued on the looper; stop() then ends the runnable that may
        // already be running.
        updateHandlerThread.quit();
        if(!isNotStarted()) {
            updateRunnable.stop();
        }
    }

    @Override
    public synchronized IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only through start
        // commands and the static instance.
        return null;
    }
    // endregion

    // region public members

    public synchronized ArlLocation get() {
        // Reads the stored location, not the running cycle, so it returns a value even before the
        // first update arrives.
        return getStorage().getOrDefault();
    }

    /**
     * Unsynchronized, and null until the first start command or setOptions call.
     */
    public ArlLocationProviderOptions getOptions() {
        return options;
    }

    public synchronized void setOptions(ArlLocationProviderOptions options) {
        // Equal options return early with no restart and no broadcast; a null argument throws
        // here.
        if (options.equals(this.options))
            return;

        // With no cycle running, the options are stored for later and no broadcast is sent.
        if (isNotStarted()) {
            this.options = options;
            return; // No need to reschedule location updates
        }

        logger.info("Options has been changed. Stopping current location update cycle...");

        // Stops location update readers
        updateRunnable.stop();

        // The old runnable is stopped before the swap, so it never keeps reading with the replaced
        // options.
        this.options = options;

        logger.info("Restart update handler with new options");

        // Run new cycle of location update
        runLocationUpdateRunnable();

        // The broadcast goes out only after the new cycle is posted; its intent carries no data,
        // so receivers must read getOptions() themselves.
        broadcastOptionsChanged(this.options);
    }

    private void broadcastOptionsChanged(ArlLocationProviderOptions options) {
        Intent intent = new Intent(Events.OptionsChanged.INTENT);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
    // endregion

    // region private members

    private boolean isNotStarted() {
        // Only the updateRunnable reference is tested, so after onDestroy a stopped cycle still
        // counts as started.
        return updateRunnable == null;
    }
    // endregion
}
