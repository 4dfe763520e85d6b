/*
 * Registers the "GapiParser" artefact type: classes whose names end in "Parser" are wrapped in
 * DefaultGapiParserClass and exposed as GapiParserClass.
 */
package com.vallenix.mws.gapi.parsers;

import org.codehaus.groovy.grails.commons.ArtefactHandlerAdapter;

public class GapiParserArtefactHandler extends ArtefactHandlerAdapter {

	public static final String TYPE = "GapiParser";
	public static final String SUFFIX = "Parser";

	public GapiParserArtefactHandler() {
		super(TYPE, GapiParserClass.class, DefaultGapiParserClass.class, SUFFIX);
	}

}
