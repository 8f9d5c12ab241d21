package com.valbevan.fusionreactor.plugin.template.builder;

import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;

/**
 * Builds a table row cell by cell.
 */
public class RowBuilder {
	private final Row row;

	public RowBuilder() {
		this( null );
	}

	/** Builds the row with this id. */
	public RowBuilder( String id ) {
		this.row = new Row( id );
	}

	/** Adds a cell of value with the given extra lines. */
	public Cell addCell( String value, String... extras ) {
		Cell cell = new Cell( value );
		for ( String extra : extras ) {
			cell.addExtra( extra );
		}
		return addCell( cell );
	}

	public Cell addCell( Cell cell ) {
		row.addCell( cell );
		return cell;
	}

	public void addAction( ButtonControl action ) {
		row.addAction( action );
	}

	public void setRowClass( String rowClass ) {
		row.set( "class", rowClass );
	}

	public Row getRow() {
		return row;
	}
}
