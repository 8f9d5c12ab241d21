package com.valbevan.fusionreactor.config.events;

import java.util.List;

/**
 * A service naming configuration keys to watch and the OSGi event topic the configuration posts
 * when one of them changes.
 */
public interface IConfigurationEvent {

    /**
     * @return the dotted keys watched; a trailing '*' matches every key starting with what precedes it
     */
    List<String> buildWatcherKeys();

    String getEventTopic();
}
