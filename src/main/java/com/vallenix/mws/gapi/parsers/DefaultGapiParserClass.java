/*
 * Grails class wrapper for parser artefacts; the "Parser" suffix is stripped to form the name
 * printed by toString.
 */
package com.vallenix.mws.gapi.parsers;

import org.codehaus.groovy.grails.commons.AbstractInjectableGrailsClass;

public class DefaultGapiParserClass extends AbstractInjectableGrailsClass implements GapiParserClass {

    public DefaultGapiParserClass(Class<?> clazz) {
        super(clazz, "Parser");
    }
    
	public String toString() {
		return "GAPI Parser > " + getName();
	}

}
