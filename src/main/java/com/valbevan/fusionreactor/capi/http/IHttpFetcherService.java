package com.valbevan.fusionreactor.capi.http;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * HTTP client service: build a request, then execute it.
 */
public interface IHttpFetcherService {

    IHttpRequestBuilder builder(URL url);

    IHttpRequestBuilder builder(String url) throws MalformedURLException;

    IHttpResponse execute(IHttpRequest request) throws HttpException, IOException;
}
