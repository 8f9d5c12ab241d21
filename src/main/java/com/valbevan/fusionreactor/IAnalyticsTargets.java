package com.valbevan.fusionreactor;

import com.valbevan.fusionreactor.fac.Target;

import java.util.List;

/**
 * The analytics targets configured as target.0, target.1 and so on.
 */
public interface IAnalyticsTargets {

    List<Target> getTargets();

    /**
     * Removes every target from the configuration.
     */
    void clearTargets();
}
