package com.valbevan.fusionreactor.core;

import java.util.Date;
import java.util.TimeZone;

/**
 * Times aligned to whole periods of local time.
 */
public final class TimeService {
    private TimeService() {
    }

    /**
     * @return the next whole multiple of period (ms) in local time, plus offset (ms); e.g. a period
     *         of one hour at 10:20 gives 11:00
     */
    public static Date getTimeOfNextInvocation(long period, long offset) {
        long now = System.currentTimeMillis();
        if (period <= 0) {
            return new Date(now + offset);
        }
        long zone = TimeZone.getDefault().getOffset(now);
        long local = now + zone;
        return new Date((local / period + 1) * period - zone + offset);
    }
}
