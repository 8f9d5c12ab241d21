package com.valbevan.fusionreactor.capi.ux.toc;

import java.util.List;
import java.util.Map;

/**
 * Builds the UI's table of contents: top bar and sidebar entries, filtered and rendered.
 */
public interface ITocService {
	List<TOCElement> getTopElements( boolean allowLogout );

	List<TOCElement> getSideElements();

	/** Drops the entries the current user may not see. */
	void removeInvisibleEntries( List<TOCElement> store );

	/** Places the plugin contributions into the sidebar and top bar. */
	void loadPluginEntries( List<TOCElement> sideToc, List<TOCElement> topToc );

	Map<String, Object> renderToc( List<TOCElement> sideElements, List<TOCElement> topElements );
}
