package com.valbevan.fusionreactor.fac;

import com.valbevan.fusionreactor.core.FusionReactor;

/**
 * Holds the FRAM send mode setting and the values it can take.
 *
 */

public abstract class FRAMMode
{
    /**
     * Configuration key
     */
    public final static String CK_FRAM_MODE = "fram.sendmode";
    /**
     * The same key as CK_FRAM_MODE, with each dot written as two underscores.
     */
    public final static String CK_FRAM_MODE_FORM = "fram__sendmode";
    /**
     * Sent to targets by this instance.
     */
    public final static short FRAM_STANDARD = 0;
    /**
     * Sent to targets by FRAM.
     */
    public final static short FRAM_REMOTE_ZIP = 1;
    /**
     * Sent by this instance, uncompressed.
     */
    public final static short FRAM_SEND_SINGLE = 2;
    /**
     * FRAM disabled mode;
     */
    public final static short FRAM_DISABLED = 3;

    /**
     * Returns the value for this mode as a user-friendly string.
     */
    public final static String decode(short mode)
    {
        // Any value outside 0 to 3 falls through to Unknown.
        switch (mode)
        {
            case FRAM_DISABLED:
                return "Disabled";
            case FRAM_STANDARD:
                return "Sent to targets by this instance";
            case FRAM_REMOTE_ZIP:
                return "Sent to targets by FRAM";
            case FRAM_SEND_SINGLE:
                return "Sent by this instance (uncompressed)";
            default:
                return "Unknown";
        }

    }

    public static final short getCurrentMode()
    {
        // The configured int is narrowed to short, so out-of-range values wrap; for example, 65537
        // becomes 1.
        return (short) FusionReactor.configuration.getIntValue(CK_FRAM_MODE);
    }

}
