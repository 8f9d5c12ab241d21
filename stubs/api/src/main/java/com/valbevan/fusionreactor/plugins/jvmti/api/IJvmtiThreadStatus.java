/* Stand-in for the agent host's JVMTI thread API; optional service, registered by nothing here. */
package com.valbevan.fusionreactor.plugins.jvmti.api;

/**
 * Status of threads paused by the host's JVMTI agent.
 */
public interface IJvmtiThreadStatus
{
    int getNumberOfPausedThreads();
}
