/*
 * Requires a type label and an identifier string from each implementing event object.
 */
package com.vallenix.mws.events.dictionary;

public interface IEventObject {

	String getType();

	String getId();

}
