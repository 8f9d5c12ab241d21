package com.valbevan.fusionreactor.api;

/**
 * Read-only view of a web request transaction, given to applications by FRAPI.
 */
public interface IFusionRequestSurrogate extends ITransactionSurrogate {
    boolean getOutputCompressorState();
    String getCfid();
    String getCftoken();
    String getJavaSessionId();
    boolean wasQueued();
    long getTimeOfDeath();
    boolean isImmortal();
    long getRequestId();
    String getRequestStatus();
    String getCrashProtection();
    int getCrashProtectionStatus();
    long getExecutionTime();
    String getQueryString();
    int getStatusCode();
    long getThreadCpuTime();
    long jdbcTotalQueryCount();
    long jdbcTotalTime();
    long jdbcTotalExecutionTime();
    long jdbcTotalRows();
    long getBytes();
    long getTtfb();
    long getTtlb();
    long getTimeOpened();
    long getTimeClosed();
}
