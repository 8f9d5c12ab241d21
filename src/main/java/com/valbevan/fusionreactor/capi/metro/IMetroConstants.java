package com.valbevan.fusionreactor.capi.metro;

/**
 * Constants shared by the metric series users.
 */
public interface IMetroConstants {
    /** Lock held while the four UEM series of one report are posted. */
    Object UEM_SYNC = new Object();
}
