/*
 * Every setter writes an extra into one Intent aimed at ArlLocationProvider and returns the same
 * object, so calls chain; start() hands that Intent to Android, and the service reads the extras
 * back through ArlLocationProviderOptions.
 */
package com.zaldalor.shipping.general.timeAndLocation.location;

import android.content.Context;
import android.content.Intent;

/**
 * Returned by ArlLocationProvider.create: sets the options, then starts the service with them.
 */
public final class ArlLocationProviderConfigurationFluentContext {
    private final Context context;
    private final Intent intent;

    public ArlLocationProviderConfigurationFluentContext(Context context) {
        this.context = context;
        this.intent = new Intent(context, ArlLocationProvider.class);
    }

    public ArlLocationProviderConfigurationFluentContext setUpdateInterval(long milliseconds) {
        intent.putExtra(ArlLocationProviderOptions.EXTRA_UPDATE_INTERVAL, milliseconds);
        return this;
    }

    public ArlLocationProviderConfigurationFluentContext setStartForeground(boolean startForeground) {
        intent.putExtra(ArlLocationProviderOptions.EXTRA_START_FOREGROUND, startForeground);
        return this;
    }

    public void start() {
        // The foreground flag is read back from the Intent itself, so without a
        // setStartForeground(true) call the service is started in the background.
        if (intent.getBooleanExtra(ArlLocationProviderOptions.EXTRA_START_FOREGROUND, false))
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }
}
