/*
 * A form button that runs a client-side event when pressed, with an info text and an optional
 * hidden label.
 */
package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import com.valbevan.fusionreactor.plugin.template.page.controls.BaseControl;

/**
 * A button inside a form, running a client function.
 */
public class ButtonField extends BaseControl implements IField {

	public ButtonField( String id, String label, String info, String event ) {
		super( "button", id, label );
		set( "info", info );
		set( "event", event );
	}

	/**
	 * Stores the inverse of the flag, so passing true sets showLabel to false.
	 */
	public void setHideButtonLabel( boolean hide ) {
		set( "showLabel", !hide );
	}
}
