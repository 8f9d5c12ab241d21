/*
 * A table cell whose value is kept in a field for getValue and also stored under the value key;
 * the class and extra lines are optional.
 */
package com.valbevan.fusionreactor.plugin.template.sections.table;

import com.valbevan.fusionreactor.plugin.template.json.JsonElement;

/**
 * A table cell: value, class and extra lines.
 */
public class Cell extends JsonElement {
	/**
	 * Kept here so getValue can answer without reading back the stored keys.
	 */
	private final String value;

	public Cell( String value ) {
		this.value = value;
		set( "value", value );
	}

	public Cell( String value, String className ) {
		this( value );
		setClassName( className );
	}

	public void addExtra( String extra ) {
		list( "extras" ).add( extra );
	}

	public String getValue() {
		return value;
	}

	public void setClassName( String className ) {
		set( "class", className );
	}
}
