package com.vallenix.mws.utils;

import java.text.MessageFormat;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Resolves the project's messages from messages.properties.
 */
public class MessageUtility {

	private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("messages");

	/**
	 * @param messageMap the message "code" and, optionally, its "args" (an Object[])
	 * @return The message for the code, formatted with the arguments
	 */
	public static String getMessage(Map<String, Object> messageMap) {
		return MessageFormat.format(MESSAGES.getString((String) messageMap.get("code")), (Object[]) messageMap.get("args"));
	}
}
