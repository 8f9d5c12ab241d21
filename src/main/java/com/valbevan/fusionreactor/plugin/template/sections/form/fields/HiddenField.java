package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import com.valbevan.fusionreactor.plugin.template.page.controls.BaseControl;

/**
 * A value posted with the form but not shown.
 */
public class HiddenField extends BaseControl implements IField {

	public HiddenField( String id, String value ) {
		super( "hidden", id, null );
		set( "value", value );
	}
}
