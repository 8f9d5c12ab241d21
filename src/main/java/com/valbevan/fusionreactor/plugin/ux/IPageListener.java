package com.valbevan.fusionreactor.plugin.ux;

import com.valbevan.fusionreactor.capi.filter.IRequest;

/**
 * Told when each UI request starts and finishes (response null when it failed).
 */
public interface IPageListener {
	void pageStarted( IRequest request );

	void pageFinished( IRequest request, IPageResponse response );
}
