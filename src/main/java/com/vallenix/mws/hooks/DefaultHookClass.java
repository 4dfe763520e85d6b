/*
 * Grails class wrapper for hook artefacts; the "Hooks" suffix is stripped to form the name shown
 * by toString.
 */
package com.vallenix.mws.hooks;

import org.codehaus.groovy.grails.commons.AbstractInjectableGrailsClass;

public class DefaultHookClass extends AbstractInjectableGrailsClass implements HookClass {
    
    public DefaultHookClass(Class<?> clazz) {
        super(clazz, "Hooks");
    }
    
	public String toString() {
		return "Hooks > " + getName();
	}

}
