/*
 * A password form field carrying a value and an info text; setValue replaces the value after
 * construction.
 */
package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import com.valbevan.fusionreactor.plugin.template.page.controls.BaseControl;

/**
 * A password input.
 */
public class PasswordField extends BaseControl implements IField {

	public PasswordField( String id, String label, String value, String info ) {
		super( "password", id, label );
		set( "value", value );
		set( "info", info );
	}

	public void setValue( String value ) {
		set( "value", value );
	}
}
