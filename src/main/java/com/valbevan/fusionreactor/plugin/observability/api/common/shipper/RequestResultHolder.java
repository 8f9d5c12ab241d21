/*
 * Holds the outcome of a shipper's last request, set once in the constructor and never changed
 * afterwards. Size is read together with sizeType, as either a byte count or an item count, and
 * responseCode is -1 when no response arrived.
 */
package com.valbevan.fusionreactor.plugin.observability.api.common.shipper;

import java.util.Date;

/**
 * The outcome of a shipper's last request.
 */
public class RequestResultHolder {

    /**
     * Tells whether size counts bytes or items.
     */
    public enum SizeType {
        BYTES, ITEMS
    }

    private final boolean succeeded;
    private final Date timestamp;
    private final SizeType sizeType;
    private final long size;
    private final int responseCode;
    private final String errorMessage;

    /**
     * @param responseCode -1 when no response was received
     */
    public RequestResultHolder(boolean succeeded, Date timestamp, SizeType sizeType, long size, int responseCode,
            String errorMessage) {
        this.succeeded = succeeded;
        this.timestamp = timestamp;
        this.sizeType = sizeType;
        this.size = size;
        this.responseCode = responseCode;
        this.errorMessage = errorMessage;
    }

    /**
     * True for a request that succeeded; errorMessage describes the failure otherwise.
     */
    public boolean succeeded() {
        return succeeded;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public SizeType getSizeType() {
        return sizeType;
    }

    public long getSize() {
        return size;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
