package com.zaldalor.shipping.general.timeAndLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the loggers of the time and location library.
 */
public final class ArlTimeAndLocationLoggerProvider {
    private ArlTimeAndLocationLoggerProvider() {
    }

    public static Logger get(Class<?> type) {
        return LoggerFactory.getLogger(type);
    }
}
