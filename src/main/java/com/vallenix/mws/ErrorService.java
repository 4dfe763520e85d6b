package com.vallenix.mws;

import com.vallenix.mws.utils.MessageUtility;

import groovy.json.JsonBuilder;

import java.util.Collections;
import java.util.Map;

/**
 * Builds the error objects that are sent to HTTP clients.
 */
public class ErrorService {

	/**
	 * @return An object whose toString() is the JSON error body {"messages": [...]} telling that the
	 * MongoDB server cannot be reached
	 */
	public Object getMongoConnectionErrorObject() {
		Map<String, Object> messageMap = Collections.<String, Object>singletonMap("code", "mongo.connection.error.message");
		return new JsonBuilder(Collections.singletonMap("messages", Collections.singletonList(MessageUtility.getMessage(messageMap))));
	}
}
