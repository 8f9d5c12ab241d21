package com.valbevan.fusionreactor.fac.processor.framd;

import java.net.URL;

/**
 * Where the FRAM REST interface is, and whether it answers.
 */
public interface IFRAMDescriptor {

    /**
     * The FRAM REST base (…/frest.cfm) with its credentials as user-info, or null when none is
     * configured.
     */
    URL getFRAMTarget();

    boolean isFramAvailable();
}
