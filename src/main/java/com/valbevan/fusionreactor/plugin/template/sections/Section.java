/*
 * Base of every page section: the constructor fixes id, title and type, and subclasses add their
 * own keys.
 */
package com.valbevan.fusionreactor.plugin.template.sections;

import com.valbevan.fusionreactor.plugin.template.json.JsonElement;

/**
 * A page section, {id,title,type,...}.
 */
public class Section extends JsonElement {

	/**
	 * Protected, so a section is only built through a subclass, which names its type.
	 */
	protected Section( String type, String id, String title ) {
		set( "id", id );
		set( "title", title );
		set( "type", type );
	}

	public void setShowHeader( boolean showHeader ) {
		set( "showHeader", showHeader );
	}
}
