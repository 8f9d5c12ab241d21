/*
 * A table section that calls list("rows") in its constructor before any row is added;
 * addRowToTable then appends rows in call order.
 */
package com.valbevan.fusionreactor.plugin.template.sections.table;

import com.valbevan.fusionreactor.plugin.template.sections.Section;

/**
 * A table of rows.
 */
public class TableSection extends Section {

	public TableSection( String id, String title ) {
		super( "table", id, title );
		list( "rows" );
	}

	public void addRowToTable( Row row ) {
		list( "rows" ).add( row );
	}
}
