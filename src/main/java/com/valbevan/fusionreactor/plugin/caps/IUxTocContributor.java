package com.valbevan.fusionreactor.plugin.caps;

import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;

import java.util.Collection;

/**
 * Plugin capability: entries to add to the UI's table of contents.
 */
public interface IUxTocContributor {
	Collection<? extends TOCElement> getTocContributions();
}
