package com.vallenix.mws.gapi.parsers;

import org.codehaus.groovy.grails.commons.InjectableGrailsClass;

/**
 * Interface to represent a Grails class that can be injected with services, etc. 
 */
public interface GapiParserClass extends InjectableGrailsClass {
}
