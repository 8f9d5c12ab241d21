package com.valbevan.fusionreactor.plugin.ui.extendables;

/**
 * Page base for plugin-style pages: the page id is getPageUrlId, and the page's own web
 * resources are linked through the plugin resource path.
 */
public abstract class PageContributorImpl extends com.valbevan.fusionreactor.pages.PageContributorImpl {

	protected abstract String getPageUrlId();

	@Override
	protected final String getPageId() {
		return getPageUrlId();
	}

	/**
	 * The UI-relative link to a file under this bundle's html/ folder, e.g. "/js/a.js" gives
	 * "plugin/&lt;bundle symbolic name&gt;/js/a.js".
	 */
	protected String buildBundleResourceLink( String path ) {
		return "plugin/" + context.getBundleContext().getBundle().getSymbolicName() + (path.startsWith( "/" ) ? "" : "/") + path;
	}
}
