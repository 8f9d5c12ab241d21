package com.valbevan.fusionreactor.api;

/**
 * An application's sampling callback, registered through FRAPI.registerCallback.
 */
public interface IProbiCallback {
    /** Called at each sampling interval; posts the application's values to the store. */
    void callBack(IMetricStore store);

    /** The registration of a callback. */
    interface ICallbackRegistration {
        /** Stops the callbacks. */
        void cancel();
    }

    /** Where a callback posts its values. */
    interface IMetricStore {
        void post(String seriesId, Number value);
    }
}
