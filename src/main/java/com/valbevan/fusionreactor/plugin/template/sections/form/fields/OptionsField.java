/*
 * A form field holding a map of suggested options and a current value, with chainable validations
 * and an info text that can be added after construction.
 */
package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import com.valbevan.fusionreactor.plugin.template.page.controls.BaseControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;

import java.util.Map;

/**
 * A text input with suggested values.
 */
public class OptionsField extends BaseControl implements IField {

	public OptionsField( String id, String label, Map<String, String> options, String value ) {
		super( "options", id, label );
		set( "options", options );
		set( "value", value );
	}

	/**
	 * Returns this so calls can be chained, for example
	 * field.addKnownValidation(a).addKnownValidation(b).
	 */
	public OptionsField addKnownValidation( IControl.Validation validation ) {
		addValidation( validation );
		return this;
	}

	public void setInfo( String info ) {
		set( "info", info );
	}
}
