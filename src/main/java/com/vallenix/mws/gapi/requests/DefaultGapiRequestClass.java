/*
 * Grails class wrapper for request artefacts; the "Request" suffix is stripped to form the name
 * printed by toString.
 */
package com.vallenix.mws.gapi.requests;

import org.codehaus.groovy.grails.commons.AbstractInjectableGrailsClass;

public class DefaultGapiRequestClass extends AbstractInjectableGrailsClass implements GapiRequestClass {
    
	public DefaultGapiRequestClass(Class<?> clazz) {
		super(clazz, "Request");
	}
	
	public String toString(){
		return "GAPI Request > " + getName();
	}

}
