/*
 * Checked exception that carries a response code, an optional secondary code and a list of message
 * strings, and prints them as "(responseCode/code): [messages]".
 */
package com.vallenix.mws.exceptions;

import java.util.ArrayList;
import java.util.List;

public class MWSException extends Exception {
    List<String> messages;
    Integer responseCode;
    Integer code;

    /**
     * Replaces any earlier list: a String becomes one entry instead of being iterated, null
     * elements of an iterable are dropped, and a null argument leaves the list empty.
     */
    public void setMessages(Object messages) {
        this.messages = new ArrayList<String>();
        if (messages instanceof String) {
            this.messages.add((String) messages);
        } else if (messages instanceof Iterable) {
            for (Object message : (Iterable<?>) messages) {
                if (message != null) {
                    this.messages.add(message.toString());
                }
            }
        } else if (messages != null) {
            this.messages.add(messages.toString());
        }
    }

    public void setResponseCode(Integer responseCode) {
        this.responseCode = responseCode;
    }

    public String toString() {
        return "MWSException (" + responseCode + ((code != null && code != 0) ? "/" + code : "") + "): " + messages;
    }

    public String getMessage() {
        return "(" + responseCode + ((code != null && code != 0) ? "/" + code : "") + "): " + messages;
    }
}
