package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import com.valbevan.fusionreactor.plugin.template.json.IJson;

/**
 * A field of a form section.
 */
public interface IField extends IJson {
}
