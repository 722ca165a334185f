/*
 * Runs ArlLocationProvider under Robolectric: each test starts the service with the Intent the
 * fluent context built, feeds simulated GPS fixes to the shadow LocationManager and advances the
 * update thread's looper by chosen amounts to see when fixes reach storage, covering the
 * notification, the static instance, destruction, restarts and option changes.
 */
package com.zaldalor.shipping.general.timeAndLocation.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zaldalor.shipping.timeAndLocation.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ArlLocationProviderTest {
    /**
     * The services, the LocationManager and LocationStorage used below all work through this
     * application's context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Does the host's part: starts the service with the Intent that start() handed to Android. */
    private ServiceController<ArlLocationProvider> start(long interval, boolean foreground) {
        ArlLocationProvider.create(app).setUpdateInterval(interval).setStartForeground(foreground).start();
        // start() only records the Intent on the shadow application, so it is fetched here and
        // delivered by hand.
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(ArlLocationProvider.class, intent).create().startCommand(0, 1);
    }

    private void simulateFix(double latitude, double longitude, long time) {
        // The fix becomes the GPS provider's last-known location, which the next update run reads.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /**
     * The cycle runs on a thread named after ArlLocationProvider; when several such loopers exist,
     * the one whose thread has the highest id is taken, because thread ids only grow.
     */
    private Looper updateLooper() {
        Looper newest = null;
        for (Looper looper : shadowOf(Looper.getMainLooper()).getAllLoopers())
            if (looper.getThread().getName().equals(ArlLocationProvider.class.getName())
                    && (newest == null || looper.getThread().getId() > newest.getThread().getId()))
                newest = looper;
        return newest;
    }

    @Test
    public void startStoresEachFixAfterTheInterval() {
        simulateFix(54.5, 18.6, 1_000);
        ArlLocationProvider service = start(5_000, true).get();
        Looper looper = updateLooper();
        // idle runs only tasks due now, so the first update run stores the fix at time 1,000 while
        // the next run stays pending.
        shadowOf(looper).idle();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(ArlLocationProvider.CHANNEL_ID, notification.getChannelId());
        assertEquals(R.drawable.arl_tal_location_status_bar, notification.getSmallIcon().getResId());
        assertSame(service, ArlLocationProvider.getInstance());
        assertEquals(54.5, service.get().getLatitude(), 0);
        assertEquals(1_000, service.get().getTime());

        simulateFix(-33.9, 151.2, 2_000);
        // After 4,000 of the 5,000 ms the second run is not yet due, so the time is still 1,000;
        // one more 1,000 ms reaches the interval and the fix at time 2,000 replaces it.
        shadowOf(looper).idleFor(Duration.ofMillis(4_000));
        assertEquals(1_000, service.get().getTime());
        shadowOf(looper).idleFor(Duration.ofMillis(1_000));
        assertEquals(-33.9, service.get().getLatitude(), 0);
        assertEquals(151.2, service.get().getLongitude(), 0);
        assertEquals(2_000, service.get().getTime());
    }

    @Test
    public void backgroundStartNeedsNoNotificationAndReadsTheDefaultBeforeAnyFix() {
        ArlLocationProvider service = start(5_000, false).get();
        shadowOf(updateLooper()).idle();

        // No notification is posted because the foreground flag was false, and with no simulated
        // fix the service returns the shared DEFAULT_LOCATION object itself, which assertSame
        // checks.
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertSame(LocationStorage.DEFAULT_LOCATION, service.get());
    }

    @Test
    public void storedLocationOutlivesTheService() {
        simulateFix(10, 20, 3_000);
        ServiceController<ArlLocationProvider> first = start(5_000, false);
        shadowOf(updateLooper()).idle();
        first.destroy();

        // This second instance gets no start command and so runs no cycle; the fix at time 3,000
        // it returns can only come from the preferences the first one wrote.
        ArlLocationProvider second = Robolectric.buildService(ArlLocationProvider.class).create().get();
        assertEquals(3_000, second.get().getTime());
    }

    @Test
    public void destroyClearsTheInstanceAndStopsTheCycle() {
        simulateFix(1, 2, 1_000);
        ServiceController<ArlLocationProvider> controller = start(1_000, false);
        Looper looper = updateLooper();
        shadowOf(looper).idle();
        controller.destroy();

        assertNull(ArlLocationProvider.getInstance());
        simulateFix(3, 4, 2_000);
        // The update thread has quit: Robolectric can no longer run its looper.
        assertThrows(IllegalStateException.class, () -> shadowOf(looper).idleFor(Duration.ofMillis(2_000)));
        // A fresh LocationStorage still reads time 1,000, because the fix at time 2,000 was
        // simulated after destroy and never stored.
        assertEquals(1_000, LocationStorage.getInstance(app).getOrDefault().getTime());
    }

    @Test
    public void secondStartCommandStopsTheRunningCycle() {
        simulateFix(1, 2, 1_000);
        ServiceController<ArlLocationProvider> controller = start(1_000, false);
        Looper looper = updateLooper();
        shadowOf(looper).idle();

        // A second start command with a 60,000 ms interval reaches the same instance; only the old
        // thread's looper is advanced afterwards, and the unchanged time shows its 1,000 ms cycle
        // stopped.
        ArlLocationProvider.create(app).setUpdateInterval(60_000).setStartForeground(false).start();
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        shadowOf(looper).idle();
        simulateFix(3, 4, 2_000);
        shadowOf(looper).idleFor(Duration.ofMillis(1_000));
        assertEquals(1_000, controller.get().get().getTime());
    }

    @Test
    public void nullIntentRestartPostsNoCycle() {
        // create is called but nothing is started, so no Intent is recorded for the service.
        ArlLocationProvider.create(app);
        ArlLocationProvider service = Robolectric.buildService(ArlLocationProvider.class).create().get();
        simulateFix(1, 2, 1_000);

        // Android passes a null Intent when it restarts a sticky service; the service still
        // answers START_STICKY but has no options to read, so it posts no cycle.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 1));
        shadowOf(updateLooper()).idleFor(Duration.ofMinutes(1));
        assertNull(service.getOptions());
        assertSame(LocationStorage.DEFAULT_LOCATION, service.get());
    }

    private static ArlLocationProviderOptions options(long interval) {
        return new ArlLocationProviderOptions(new Intent().putExtra(ArlLocationProviderOptions.EXTRA_UPDATE_INTERVAL, interval));
    }

    /**
     * LocalBroadcastManager delivers through the main looper, so tests idle that looper before
     * counting the intents this receiver appends to the returned list.
     */
    private List<Intent> receivedOptionsChanged() {
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(ArlLocationProvider.Events.OptionsChanged.INTENT));
        return received;
    }

    @Test
    public void setOptionsRestartsTheCycleWithTheNewInterval() {
        simulateFix(1, 2, 1_000);
        ArlLocationProvider service = start(60_000, false).get();
        Looper looper = updateLooper();
        shadowOf(looper).idle();
        List<Intent> received = receivedOptionsChanged();

        // Changing the interval on a running service sends one OptionsChanged broadcast and
        // restarts the cycle on the same looper: 2,000 ms later the fix at time 2,000 is stored,
        // long before 60,000 ms would pass.
        service.setOptions(options(2_000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals(2_000, service.getOptions().getUpdateInterval());

        simulateFix(3, 4, 2_000);
        shadowOf(looper).idleFor(Duration.ofMillis(2_000));
        assertEquals(2_000, service.get().getTime());
    }

    @Test
    public void setOptionsWithEqualOptionsOrBeforeTheFirstCycleSendsNothing() {
        List<Intent> received = receivedOptionsChanged();
        ArlLocationProvider.create(app);
        // An instance built without a start command runs no cycle yet, so setOptions only stores
        // the options and broadcasts nothing.
        ArlLocationProvider notStarted = Robolectric.buildService(ArlLocationProvider.class).create().get();
        notStarted.setOptions(options(2_000));
        assertEquals(2_000, notStarted.getOptions().getUpdateInterval());

        ArlLocationProvider running = start(3_000, false).get();
        ArlLocationProviderOptions equal = options(3_000);
        // Options equal to the current ones are neither broadcast nor stored; assertNotSame shows
        // getOptions still returns the ones read from the start Intent.
        running.setOptions(equal);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());
        assertNotSame(equal, running.getOptions());
    }
}
