/* Stand-in for the agent host's linked help (ILinkedHelpProvider): there is no help site, so each
   key links to an anchor of its own name and has a short fixed text. */
package com.valbevan.fusionreactor.hoststandin;

import com.valbevan.help.linked.ILinkedHelpProvider;

/**
 * Help links by key.
 */
class LinkedHelp implements ILinkedHelpProvider
{
    public String getURL(String key)
    {
        return "#" + key;
    }

    public String getDisplayText(String key)
    {
        if ("ed.ds.manpage".equals(key)) {
            return "Enterprise Dashboard data service help";
        }
        if ("enterprise.using.scripts".equals(key)) {
            return "Using scripts help";
        }
        return key;
    }
}
