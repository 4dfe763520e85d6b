/*
 * Wraps a translator class as a Grails artefact whose name drops the Translator suffix, and labels
 * it "Native Translator > name".
 */
package com.vallenix.mws.plugins.artefacts;

import org.codehaus.groovy.grails.commons.AbstractInjectableGrailsClass;

public class DefaultTranslatorClass extends AbstractInjectableGrailsClass
	implements TranslatorClass{
	public DefaultTranslatorClass(Class<?> clazz){
		super(clazz, "Translator");
	}

	public String toString() {
		return "Native Translator > " + getName();
	}
}
