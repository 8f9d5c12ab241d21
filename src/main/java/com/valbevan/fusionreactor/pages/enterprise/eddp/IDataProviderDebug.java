package com.valbevan.fusionreactor.pages.enterprise.eddp;

/**
 * Interface that <DataProviderComponent> implements for general debug purposes.
 */
public interface IDataProviderDebug{

    /**
     * @return the endpoint host:port string
     */
    String dbgGetEndpoint();

    /**
     * @return unix ms of last handshake, -1 if no known
     */
    long dbgGetHandshakeTime();

    /**
     * @return unix ms of last <ping> tunnel get from data service, -1 if none known or no handshake completed.
     */
    long dbgGetLastPollTime();

}
