package com.valbevan.fusionreactor.plugin.template.sections.table;

import com.valbevan.fusionreactor.plugin.template.json.JsonElement;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;

import java.util.Arrays;

/**
 * A table row: id, class, cells and action buttons.
 */
public class Row extends JsonElement {

	/** An empty row with this id. */
	public Row( String id ) {
		set( "id", id );
		list( "cells" );
	}

	/** A two-cell row: key, value. */
	public Row( String key, String value ) {
		this( new String[] { key, value } );
	}

	public Row( String[] cells ) {
		list( "cells" );
		for ( String cell : cells ) {
			addCell( new Cell( cell ) );
		}
	}

	public Row( String[] cells, String rowClass ) {
		this( cells );
		set( "class", rowClass );
	}

	public void addCell( Cell cell ) {
		list( "cells" ).add( cell );
	}

	public void addAction( ButtonControl action ) {
		list( "actions" ).add( action );
	}

	public void setActions( ButtonControl[] actions ) {
		list( "actions" ).clear();
		list( "actions" ).addAll( Arrays.asList( actions ) );
	}
}
