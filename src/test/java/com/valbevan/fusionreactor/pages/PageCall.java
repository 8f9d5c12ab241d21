/*
 * Calls a page's doCommand the way the page tracker does, for tests. It builds the parameter map
 * from name/value pairs and passes empty headers, a fixed reactor.htm path and POST. It then reads
 * the whole response stream into a UTF-8 string for assertions.
 */
package com.valbevan.fusionreactor.pages;

import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.plugin.ux.IPageContributor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls a page's doCommand as the page tracker does, with the given user and parameters (name, value, ...).
 */
public final class PageCall {

    private PageCall() {
    }

    /**
     * Parameters come in name/value pairs; an odd count leaves the last name without a value and
     * fails with an index error.
     */
    public static String run(IPageContributor page, IUser user, String... parameters) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < parameters.length; i += 2) {
            map.put(parameters[i], parameters[i + 1]);
        }
        // The headers map is empty and the fourth argument is null.
        InputStream in = page.doCommand(map, new HashMap<String, String>(), user, null, "/fusionreactor/reactor.htm", "POST")
                .getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Stops at the first read that returns 0 or -1.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        // The response bytes are decoded as UTF-8.
        return out.toString("UTF-8");
    }
}
