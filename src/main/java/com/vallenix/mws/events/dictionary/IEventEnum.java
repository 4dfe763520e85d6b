/*
 * Contract the event dictionary transformation makes each annotated enum implement; name() comes
 * from the enum itself, and the rest are generated.
 */
package com.vallenix.mws.events.dictionary;

import com.vallenix.mws.events.EscalationLevel;
import com.vallenix.mws.events.EventSeverity;

public interface IEventEnum {

	int getCode();

	String getFormattedCode();

	String getMessageCode();

	String getCommentCode();

	String name();

	EventSeverity getSeverity();

	EscalationLevel getEscalationLevel();

	String getType();

	String getEventName();

	String getOrigin();
}
