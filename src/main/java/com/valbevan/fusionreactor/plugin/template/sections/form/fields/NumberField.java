package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

/**
 * A numeric input, with units shown after it.
 */
public class NumberField extends TextField {

	/** Numbers the field accepts. */
	public enum NumberFieldType {
		POSITIVE_INTEGER, POSITIVE_NUMBER, INTEGER
	}

	public NumberField( String id, String label, String value, String info, String units, boolean required, NumberFieldType type ) {
		super( id, label, value, info );
		set( "kind", "number" );
		set( "units", units );
		set( "required", required );
		set( "numberType", type.name() );
	}
}
