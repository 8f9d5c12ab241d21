/*
 * A section that holds two lists of nested sections, serialized as JSON arrays under "left" and
 * "right".
 */
package com.valbevan.fusionreactor.plugin.template.sections.columns;

import com.valbevan.fusionreactor.plugin.template.sections.Section;

/**
 * Two columns of sections.
 */
public class ColumnSection extends Section {

	public ColumnSection( String id, String title ) {
		super( "columns", id, title );
		// Creating both lists up front means the JSON always has both arrays, even when a side
		// stays empty.
		list( "left" );
		list( "right" );
	}

	public void addLeftSection( Section section ) {
		list( "left" ).add( section );
	}

	public void addRightSection( Section section ) {
		list( "right" ).add( section );
	}
}
