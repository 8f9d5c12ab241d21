package com.valbevan.help.linked;

/**
 * Stand-in for the agent host's linked help: the help URL and text for a key.
 */
public interface ILinkedHelpProvider
{
    String getURL(String key);

    String getDisplayText(String key);
}
