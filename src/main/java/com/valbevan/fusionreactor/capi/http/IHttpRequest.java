package com.valbevan.fusionreactor.capi.http;

/**
 * A request built by an {@link IHttpRequestBuilder}, ready for {@link IHttpFetcherService#execute}.
 */
public interface IHttpRequest {
}
