/*
 * Wraps one CustomSection and forwards each call to it, so values and the updatable flag land in
 * that section's JSON.
 */
package com.valbevan.fusionreactor.plugin.template.builder.section;

import com.valbevan.fusionreactor.plugin.template.sections.custom.CustomSection;

/**
 * Fills a custom section of a page.
 */
public class CustomSectionBuilder {
	private final CustomSection section;

	public CustomSectionBuilder( CustomSection section ) {
		this.section = section;
	}

	public void addValue( String key, Object value ) {
		// The key goes into the section's "values" map, so a repeated key replaces the earlier
		// value.
		section.addValue( key, value );
	}

	public void setAsUpdatable( boolean updatable ) {
		section.setUpdatable( updatable );
	}
}
