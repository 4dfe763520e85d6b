/*
 * Registers the Translator artefact type: classes whose names end in Translator pass the adapter's
 * default check and are wrapped in DefaultTranslatorClass.
 */
package com.vallenix.mws.plugins.artefacts;

import org.codehaus.groovy.grails.commons.ArtefactHandlerAdapter;

public class TranslatorArtefactHandler extends ArtefactHandlerAdapter {

	public static final String TYPE = "Translator";
	public static final String SUFFIX = "Translator";

	public TranslatorArtefactHandler() {
		super (TYPE, TranslatorClass.class, DefaultTranslatorClass.class, SUFFIX);
	}
}
