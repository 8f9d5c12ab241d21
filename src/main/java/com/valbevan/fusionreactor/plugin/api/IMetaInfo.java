package com.valbevan.fusionreactor.plugin.api;

/**
 * A titled piece of information, e.g. title "Account Name" and the name as message.
 */
public interface IMetaInfo {

    String getTitle();

    String getMessage();
}
