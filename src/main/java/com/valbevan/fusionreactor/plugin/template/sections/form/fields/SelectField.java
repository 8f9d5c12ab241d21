package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import com.valbevan.fusionreactor.plugin.template.page.controls.BaseControl;

import java.util.Map;

/**
 * A drop-down of value to label options; also usable as a top control.
 */
public class SelectField extends BaseControl implements IField {

	public SelectField( String id, String label, Map<?, ?> options, String selected ) {
		super( "select", id, label );
		set( "options", options );
		set( "value", selected );
	}

	public SelectField( String id, String label, Map<?, ?> options, String selected, String info ) {
		this( id, label, options, selected );
		set( "info", info );
	}

	public SelectField( String id, String label, Map<?, ?> options, String selected, String info, String special ) {
		this( id, label, options, selected, info );
		setSpecial( special );
	}

	public void setMultiple( boolean multiple ) {
		set( "multiple", multiple );
	}

	/** Whether the client sorts the options by label. */
	public void setSort( boolean sort ) {
		set( "sort", sort );
	}

	/** Extra hint shown with the field. */
	public void setSpecial( String special ) {
		set( "special", special );
	}
}
