package com.valbevan.fusionreactor.plugin.ui.helpers;

import com.valbevan.fusionreactor.plugin.toolkit.services.OSGIServiceFinder;
import com.valbevan.help.linked.ILinkedHelpProvider;

/**
 * Links into the product manual, from the host's linked-help service.
 */
public final class HelpTool {
	private static final HelpTool HELP = new HelpTool();

	private HelpTool() {
	}

	public static HelpTool getHelp() {
		return HELP;
	}

	/** The manual URL for a help key; "#" without the help service. */
	public Object getURL( String key ) {
		ILinkedHelpProvider provider = provider();
		return provider == null ? "#" : provider.getURL( key );
	}

	/** The link text for a help key. */
	public String getDisplayText( String key ) {
		ILinkedHelpProvider provider = provider();
		return provider == null ? "manual" : provider.getDisplayText( key );
	}

	private static ILinkedHelpProvider provider() {
		return (ILinkedHelpProvider) OSGIServiceFinder.findService( ILinkedHelpProvider.class );
	}
}
