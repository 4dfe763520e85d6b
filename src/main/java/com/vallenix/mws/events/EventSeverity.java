package com.vallenix.mws.events;

/**
 * Severity of an event. The code is shifted into bits 28-30 of an event code, so it stays below 8.
 */
public enum EventSeverity {
	INFO(1),
	WARN(2),
	ERROR(3),
	FATAL(4);

	private final int code;

	EventSeverity(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
