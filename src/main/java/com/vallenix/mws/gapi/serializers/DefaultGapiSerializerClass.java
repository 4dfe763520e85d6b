/*
 * Grails class wrapper for serializer artefacts; the "Serializer" suffix is stripped to form the
 * name that toString prints.
 */
package com.vallenix.mws.gapi.serializers;

import org.codehaus.groovy.grails.commons.AbstractInjectableGrailsClass;

public class DefaultGapiSerializerClass extends AbstractInjectableGrailsClass implements GapiSerializerClass {
    
	public DefaultGapiSerializerClass(Class<?> clazz) {
		super(clazz, "Serializer");
	}
	
	public String toString(){
		return "GAPI Serializer > " + getName();
	}

}
