/*
 * Checked exception like MWSException that also holds a list of Response objects, appended after
 * the messages in both toString and getMessage; its message list is built by the same setMessages
 * rules.
 */
package com.vallenix.mws.exceptions;

import com.vallenix.mws.gapi.Response;

import java.util.ArrayList;
import java.util.List;

public class MWSGapiException extends Exception {
    Integer responseCode;
    Integer code;
    List<Response> responses;
    List<String> messages;
    boolean multipleMessages = false;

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

    public String toString() {
        // The secondary code shows only if it is non-null and non-zero: response 500 with code 0
        // prints "(500)", and with code 3 it prints "(500/3)".
        return "MWSGapiException (" + responseCode + ((code != null && code != 0) ? "/" + code : "") + "): " + messages + ", " + responses;
    }

    public String getMessage() {
        return "(" + responseCode + ((code != null && code != 0) ? "/" + code : "") + "): " + messages + ", " + responses;
    }
}
