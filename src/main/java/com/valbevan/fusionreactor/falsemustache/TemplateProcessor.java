package com.valbevan.fusionreactor.falsemustache;

import com.valbevan.fusionreactor.toolkit.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills a UTF-8 template: each {{key}} becomes the text of the map's value for key, or nothing
 * when the map has no value.
 */
public class TemplateProcessor {
    private static final Pattern TAG = Pattern.compile("\\{\\{\\s*([^{}\\s]+)\\s*\\}\\}");

    private final String template;
    private final Map values;

    /** Reads and closes the stream; a null stream (missing resource) is a TemplateException. */
    public TemplateProcessor(InputStream in, Map values) throws TemplateException {
        if (in == null) {
            throw new TemplateException("Template not found.");
        }
        try {
            template = new String(FileUtils.readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new TemplateException("Template could not be read.", e);
        }
        this.values = values;
    }

    public String process() {
        Matcher m = TAG.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object value = values.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
