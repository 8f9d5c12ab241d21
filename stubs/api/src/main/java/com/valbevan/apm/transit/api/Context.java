/* Stand-in for the agent host's transaction context (Transit): a named payload map. */
package com.valbevan.apm.transit.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named payload attached to a transaction (the description is a display text, not kept).
 */
public class Context {
    private final String name;
    private final Map payload = Collections.synchronizedMap(new LinkedHashMap());

    public Context(String name, String description) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map getPayload() {
        return payload;
    }
}
