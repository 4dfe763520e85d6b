package com.vallenix.mws.hooks;

import org.codehaus.groovy.grails.commons.InjectableGrailsClass;

/**
 * Interface to represent a Grails class that can be injected with services, etc. 
 */
public interface HookClass extends InjectableGrailsClass {
}
