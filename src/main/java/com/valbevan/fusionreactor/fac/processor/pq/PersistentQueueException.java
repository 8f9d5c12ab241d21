package com.valbevan.fusionreactor.fac.processor.pq;

/**
 * The queue's store file could not be read or written.
 */
public class PersistentQueueException extends Exception {

    public PersistentQueueException(String message, Throwable cause) {
        super(message, cause);
    }
}
