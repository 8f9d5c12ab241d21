package com.valbevan.fusionreactor.api;

import java.util.Map;

/**
 * Read-only view of a transaction, given to applications by FRAPI.
 */
public interface ITransactionSurrogate {
    String getDescription();
    String getSecureDescription();
    String getApplicationName();
    String getTransactionName();
    String getFlavor();
    String getSubFlavor();
    String getFullTransactionId();
    long getTransactionId();
    long getPerFlavorTransactionId();
    long getStartTime();
    long getStartTimeNanos();
    long getEndTime();
    long getEndTimeNanos();
    long getDuration();
    long getDurationNanos();
    Map<String, Object> getProperties();
    ITransactionSurrogate getMasterTransaction();
    ITransactionSurrogate getParentTransaction();
    ITransactionSurrogate getDeepestActiveChild();
    ITransactionSurrogate[] getDirectChildren();
    boolean hasChildren();
    boolean isMasterTransaction();
    String getStatus();
    long getThreadId();
    String getThreadName();
    boolean isFinished();
    boolean isInError();
    Throwable getTrappedThrowable();
    String getTraceId();
    String getSpanId();
    String getSampledState();
    boolean isSampled();
}
