package com.vallenix.mws.events.dictionary;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.codehaus.groovy.transform.GroovyASTTransformationClass;

/**
 * With source retention the annotation exists only at compile time, to trigger
 * EventDictionaryASTTransformation, and is absent from class files. The constants lay out an event
 * code as ordinal bits 0-6, category 7-13, escalation 14-15, component 16-27 and severity 28-30.
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
@GroovyASTTransformationClass("com.vallenix.mws.events.dictionary.EventDictionaryASTTransformation")
public @interface EventDictionary {

	/**
	 * The bit offset at which the escalation level value is placed in an event code.
	 */
	int ESCALATION_LEVEL_BIT_OFFSET = 14;

	/**
	 * The bit offset at which the component value is placed in an event code.
	 */
	int COMPONENT_BIT_OFFSET = 16;

	/**
	 * The bit offset at which the severity value is placed in an event code.
	 */
	int SEVERITY_BIT_OFFSET = 28;

	/**
	 * The number of bits used for the severity value.
	 */
	int SEVERITY_BITS = 3;

	/**
	 * The bit offset at which the category value is placed in an event code.
	 */
	int CATEGORY_BIT_OFFSET = 7;    // 2^7 = 128 ordinals below the category value

	/**
	 * A constant number used as part of the event code for all events of this component/application.
	 */
	int COMPONENT_CODE = 1 << 9;

	/**
	 * String used to format an event code value.
	 * <p>Event code values are displayed with 8 hexadecimal digits by default.</p>
	 */
	String CODE_STRING_FORMAT = "0x%08x";
}
