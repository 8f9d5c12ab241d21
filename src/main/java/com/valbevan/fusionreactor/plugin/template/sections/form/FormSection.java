package com.valbevan.fusionreactor.plugin.template.sections.form;

import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.IField;

/**
 * A form; its fields are posted to the submit url.
 */
public class FormSection extends Section {

	public FormSection( String id, String title ) {
		super( "form", id, title );
		list( "fields" );
	}

	public void addField( IField field ) {
		list( "fields" ).add( field );
	}
}
