/*
 * Empty interface that declares no methods.
 */
package com.valbevan.fusionreactor.filter.osgi;

public interface IPageTracker {


}
