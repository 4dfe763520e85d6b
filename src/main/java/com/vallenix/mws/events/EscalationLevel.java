package com.vallenix.mws.events;

/**
 * Who an event is escalated to. The code is shifted into bits 14-15 of an event code, so it stays
 * below 4.
 */
public enum EscalationLevel {
	USER(0),
	POWER_USER(1),
	ADMIN(2),
	INTERNAL(3);

	private final int code;

	EscalationLevel(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
