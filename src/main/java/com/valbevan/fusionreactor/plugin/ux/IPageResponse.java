package com.valbevan.fusionreactor.plugin.ux;

import java.util.Properties;

/**
 * A response as page listeners see it.
 */
public interface IPageResponse {
	Properties getHeaders();

	String getStatus();

	/** The status code really meant when the status line says otherwise, or -1. */
	int getRealStatusCode();
}
