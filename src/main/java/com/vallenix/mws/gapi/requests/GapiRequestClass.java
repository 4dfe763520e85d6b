package com.vallenix.mws.gapi.requests;

import org.codehaus.groovy.grails.commons.InjectableGrailsClass;

/**
 * Interface to represent a Grails class that can be injected with services, etc. 
 */
public interface GapiRequestClass extends InjectableGrailsClass {
}
