/*
 * Registers the "GapiSerializer" artefact type: classes whose names end in "Serializer" are
 * wrapped in DefaultGapiSerializerClass and exposed as GapiSerializerClass.
 */
package com.vallenix.mws.gapi.serializers;

import org.codehaus.groovy.grails.commons.ArtefactHandlerAdapter;

public class GapiSerializerArtefactHandler extends ArtefactHandlerAdapter {
	
	public static final String TYPE = "GapiSerializer";
	public static final String SUFFIX = "Serializer";
	
	public GapiSerializerArtefactHandler() {
		super(TYPE, GapiSerializerClass.class, DefaultGapiSerializerClass.class, SUFFIX);
	}

}
