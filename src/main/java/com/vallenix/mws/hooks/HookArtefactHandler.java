/*
 * Registers the "Hook" artefact type for classes named with the plural suffix "Hooks", wrapping
 * each in DefaultHookClass.
 */
package com.vallenix.mws.hooks;

import org.codehaus.groovy.grails.commons.ArtefactHandlerAdapter;

public class HookArtefactHandler extends ArtefactHandlerAdapter {

	public static final String TYPE = "Hook";
	public static final String SUFFIX = "Hooks";

	public HookArtefactHandler() {
		super(TYPE, HookClass.class, DefaultHookClass.class, SUFFIX);
	}

}
