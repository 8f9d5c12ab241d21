/*
 * A text form field with a value, an info text, an optional placeholder and chainable validations;
 * NumberField builds on it by adding number settings.
 */
package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import com.valbevan.fusionreactor.plugin.template.page.controls.BaseControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;

/**
 * A text input.
 */
public class TextField extends BaseControl implements IField {

	public TextField( String id, String label, String value, String info ) {
		super( "text", id, label );
		set( "value", value );
		set( "info", info );
	}

	/**
	 * Runs the four-argument constructor first and then adds the placeholder; note that the
	 * placeholder comes before info in this argument order.
	 */
	public TextField( String id, String label, String value, String placeholder, String info ) {
		this( id, label, value, info );
		set( "placeholder", placeholder );
	}

	/**
	 * Returns this so several validations can be chained on one field.
	 */
	public TextField addKnownValidation( IControl.Validation validation ) {
		addValidation( validation );
		return this;
	}

	public void setValue( String value ) {
		set( "value", value );
	}
}
