/*
 * Wraps one FormSection and appends fields to it through the private add, which returns each field
 * so the longer overloads can set more properties on it afterwards. Headers, descriptions and
 * double-number pairs are Pseudo controls, so they share the field list with the real fields.
 * Hidden fields are tracked per id in a map owned by this builder, so a repeated id extends the
 * first field instead of adding another one. Section-level settings and the submit button are
 * written straight into the section's JSON.
 */
package com.valbevan.fusionreactor.plugin.template.builder.section;

import com.valbevan.fusionreactor.plugin.template.page.controls.BaseControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.FormSection;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.ButtonField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.HiddenField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.IField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.NumberField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.NumberField.NumberFieldType;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.PasswordField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fills a form section. Headers start tabs (a header's id is its title unless given); headers and
 * descriptions go in the field list as pseudo-fields of kind "header" and "description".
 */
public class FormSectionBuilder {

	/** Where the submit button sits. */
	public enum Position {
		/**
		 * setSubmitButton sends the lower-cased name, so Bottom goes out as "bottom".
		 */
		Bottom
	}

	private final FormSection section;
	/**
	 * First HiddenField per id. Only calls on this same builder are joined, because each builder
	 * has its own map.
	 */
	private final Map<String, HiddenField> hidden = new HashMap<String, HiddenField>();

	public FormSectionBuilder( FormSection section ) {
		this.section = section;
	}

	public FormSection getSection() {
		return section;
	}

	/**
	 * Hands the field to the section and returns the same instance with its own type, so callers
	 * such as addTextField can keep setting keys on it.
	 */
	private <T extends IField> T add( T field ) {
		section.addField( field );
		return field;
	}

	public void addHeader( String title ) {
		// With one argument the title also serves as the tab id, so setSelectedTab must be given
		// the title.
		addHeader( title, title );
	}

	public void addHeader( String id, String title ) {
		add( new Pseudo( "header", id, title ) );
	}

	public void addDescriptionField( String text ) {
		addDescriptionField( text, null );
	}

	public void addDescriptionField( String text, String className ) {
		// A description has no id or label; its text goes under "value" and its CSS class under
		// "class".
		Pseudo description = add( new Pseudo( "description", null, null ) );
		description.set( "value", text );
		description.set( "class", className );
	}

	public TextField addTextField( String id, String label, String info, String value ) {
		return add( new TextField( id, label, value, info ) );
	}

	public TextField addTextField( String id, String label, String info, String value, String units, String placeholder,
			String defaultValue, String className ) {
		// Builds the basic field first, then adds four more keys. Null arguments are still stored,
		// so they are written as null in the JSON.
		TextField field = addTextField( id, label, info, value );
		field.set( "units", units );
		field.set( "placeholder", placeholder );
		field.set( "default", defaultValue );
		field.set( "class", className );
		return field;
	}

	/** A value posted under id; a repeated id posts all its values joined by ",". */
	public void addHiddenTextField( String id, String value ) {
		// The first call for an id adds the field. Later calls only append, so "a" then "b" under
		// one id leaves a single field with value "a,b".
		HiddenField field = hidden.get( id );
		if ( field == null ) {
			hidden.put( id, add( new HiddenField( id, value ) ) );
		} else {
			field.set( "value", field.get( "value" ) + "," + value );
		}
	}

	public PasswordField addPasswordTextField( String id, String label, String info ) {
		// A password field always starts empty; no value is sent back to the page.
		return add( new PasswordField( id, label, "", info ) );
	}

	public NumberField addNumberField( String id, String label, String info, String value, boolean required, NumberFieldType type ) {
		// The short overload passes empty units.
		return addNumberField( id, label, info, value, "", required, type );
	}

	public NumberField addNumberField( String id, String label, String info, String value, String units, boolean required,
			NumberFieldType type ) {
		return add( new NumberField( id, label, value, info, units, required, type ) );
	}

	/** Two numbers under one label, e.g. warn and critical thresholds. */
	public void addDoubleNumberField( String id1, String id2, String label, String label1, String label2, String info,
			String value1, String value2, NumberFieldType type1, NumberFieldType type2, String units ) {
		// The pair is one entry in the field list, with the id "id1,id2", e.g. "warn,crit". The
		// two NumberFields sit only in its "fields" list, each required and sharing the info and
		// units.
		Pseudo pair = add( new Pseudo( "doubleNumber", id1 + "," + id2, label ) );
		pair.set( "info", info );
		// list creates "fields" on the first call and returns the same list on the second, so both
		// numbers end up in one list.
		pair.list( "fields" ).add( new NumberField( id1, label1, value1, info, units, true, type1 ) );
		pair.list( "fields" ).add( new NumberField( id2, label2, value2, info, units, true, type2 ) );
	}

	public SelectField addDropDownSelector( String id, String label, String info, Map<String, String> options, String selected ) {
		return add( new SelectField( id, label, options, selected, info ) );
	}

	/** A two-option selector posting "true" or "false". */
	public SelectField addBooleanSelector( String id, String label, String info, String trueLabel, String falseLabel, boolean value ) {
		// LinkedHashMap keeps "true" ahead of "false" in the options.
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put( "true", trueLabel );
		options.put( "false", falseLabel );
		// String.valueOf(value) yields exactly "true" or "false", so the selected value always
		// matches one of the two keys.
		SelectField field = addDropDownSelector( id, label, info, options, String.valueOf( value ) );
		// Sorting is turned off for this field, leaving the true/false order from the map.
		field.setSort( false );
		return field;
	}

	public ButtonField addButtonField( String id, String label, String info, String event ) {
		return add( new ButtonField( id, label, info, event ) );
	}

	public void setClass( String className ) {
		section.set( "class", className );
	}

	/** The tab (header id) shown first. */
	public void setSelectedTab( String tab ) {
		section.set( "selectedTab", tab );
	}

	public void setShowHeader( boolean showHeader ) {
		section.setShowHeader( showHeader );
	}

	public void setSubmitButton( String label, String url ) {
		submit( label, url, null, null, null, null );
	}

	public void setSubmitButton( String label, String url, Position position, String event ) {
		submit( label, url, null, null, event, position );
	}

	public void setSubmitButton( String label, String url, String before, String after, Position position ) {
		submit( label, url, before, after, null, position );
	}

	/**
	 * Every overload goes through here. Arguments it does not use are passed as null and are still
	 * stored, so each key is present in the JSON, even if only as null.
	 */
	private void submit( String label, String url, String before, String after, String event, Position position ) {
		// map returns the existing "submit" map, so a second call overwrites the same keys instead
		// of adding another button.
		Map<String, Object> submit = section.map( "submit" );
		submit.put( "label", label );
		submit.put( "url", url );
		submit.put( "before", before );
		submit.put( "after", after );
		submit.put( "event", event );
		// A null position stays null instead of calling name() on it.
		submit.put( "position", position == null ? null : position.name().toLowerCase() );
	}

	/** Header, description and double-number entries of the field list. */
	private static final class Pseudo extends BaseControl implements IField {
		/**
		 * Through BaseControl this becomes {kind,id,label}, with kind "header", "description" or
		 * "doubleNumber".
		 */
		Pseudo( String kind, String id, String label ) {
			super( kind, id, label );
		}
	}
}
