/*
 * Registers the "GapiRequest" artefact type: classes whose names end in "Request" are wrapped in
 * DefaultGapiRequestClass and exposed as GapiRequestClass.
 */
package com.vallenix.mws.gapi.requests;

import org.codehaus.groovy.grails.commons.ArtefactHandlerAdapter;

public class GapiRequestArtefactHandler extends ArtefactHandlerAdapter {
	
	public static final String TYPE = "GapiRequest";
	public static final String SUFFIX = "Request";
	
	public GapiRequestArtefactHandler() {
		super(TYPE, GapiRequestClass.class, DefaultGapiRequestClass.class, SUFFIX);
	}

}
