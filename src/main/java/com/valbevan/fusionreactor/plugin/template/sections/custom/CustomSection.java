package com.valbevan.fusionreactor.plugin.template.sections.custom;

import com.valbevan.fusionreactor.plugin.template.sections.Section;

/**
 * A section the client draws from its template named customType, filled with the values.
 */
public class CustomSection extends Section {

	public CustomSection( String id, String title, String customType ) {
		super( "custom", id, title );
		set( "customType", customType );
		map( "values" );
	}

	public CustomSection( String id, String title, String description, String customType ) {
		this( id, title, customType );
		set( "description", description );
	}

	public void addValue( String key, Object value ) {
		map( "values" ).put( key, value );
	}

	/** Whether the client replaces this section when the page refreshes. */
	public void setUpdatable( boolean updatable ) {
		set( "updatable", updatable );
	}
}
