/*
 * Recognizes plugin artefacts for Grails. A class qualifies when its name ends in Plugin and it
 * either extends AbstractPlugin or has public setId(String) and getId() returning String. Accepted
 * classes are wrapped in DefaultMWSPluginClass.
 */
package com.vallenix.mws.plugins.artefacts;

import com.adaptc.mws.plugins.AbstractPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.groovy.grails.commons.ArtefactHandlerAdapter;

public class MWSPluginArtefactHandler extends ArtefactHandlerAdapter {

	/**
	 * Replaced on every isArtefactClass call, so it only describes why the most recent class was
	 * rejected.
	 */
	private List<String> errors;
	
	public static final String TYPE = "MwsPlugin";
	public static final String SUFFIX = "Plugin";

	public List<String> getErrors() {
		return errors;
	}

	public MWSPluginArtefactHandler() {
		super (TYPE, MWSPluginClass.class, DefaultMWSPluginClass.class, SUFFIX);
	}

	/**
	* @return if is an Artefact Class or not
	*/
	public boolean isArtefactClass(Class clazz) {
		errors = new ArrayList<String>();
		if (!super.isArtefactClass(clazz)) {
			errors.add("Class name does not end with Plugin");
			return false;
		}
		// Because || short-circuits, a failing setId check stops before getId is checked, so at
		// most one missing-method message is recorded before the summary.
		if (!AbstractPlugin.class.isAssignableFrom(clazz) &&
			(!verifyMethod(clazz, "setId", void.class, String.class) || !verifyMethod(clazz, "getId", String.class))) {
				errors.add("Class does not optionally extend AbstractPlugin and is missing required methods");
			return false;
		}
		return true;
	}

	/**
	 * Succeeds when a public method with these exact parameter types exists and its return type is
	 * assignable to returnType; void.class matches a void method. Lookup errors are swallowed and
	 * reported as a missing-method message.
	 */
	private boolean verifyMethod(Class clazz, String name, Class returnType, Class... params) {
		try {
			Method method = clazz.getMethod(name, params);
			if (method != null && returnType.isAssignableFrom(method.getReturnType())) {
				return true;
			}
		} catch (Exception ignored) {}
		errors.add("Method '"+name+"' with return type '"+returnType.getName()+"' is missing from class");
		return false;
	}
}
