package com.valbevan.fusionreactor.plugin.api;

import java.util.Collection;

/**
 * Meta information the host got from its licence server (a host service).
 */
public interface IODLServerMeta {
    Collection<IMetaInfo> getMeta();
}
