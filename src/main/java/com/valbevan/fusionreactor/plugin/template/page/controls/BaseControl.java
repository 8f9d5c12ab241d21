/*
 * Holds the shared JSON keys of every control: kind, id and label are set at construction, and the
 * setters add event, confirmation, disabled state and validations on top.
 */
package com.valbevan.fusionreactor.plugin.template.page.controls;

import com.valbevan.fusionreactor.plugin.template.json.JsonElement;

/**
 * Base of controls and form fields: {kind,id,label,...} with event, confirmation and state.
 */
public class BaseControl extends JsonElement implements IControl {

	public BaseControl( String kind, String id, String label ) {
		set( "kind", kind );
		set( "id", id );
		set( "label", label );
	}

	@Override
	public void setConfirmation( String confirmation ) {
		set( "confirm", confirmation );
	}

	@Override
	public void setEventFunction( String function, String... args ) {
		set( "event", function );
		set( "eventArgs", args );
	}

	public void setDisabled( boolean disabled ) {
		set( "disabled", disabled );
	}

	protected void addValidation( Validation validation ) {
		// Only the enum name is sent, and each call appends to the list, so adding the same check
		// twice lists it twice.
		list( "validations" ).add( validation.name() );
	}
}
