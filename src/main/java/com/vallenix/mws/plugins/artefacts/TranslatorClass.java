/*
 * Marker type for translator artefacts, adding nothing to InjectableGrailsClass.
 */
package com.vallenix.mws.plugins.artefacts;

import org.codehaus.groovy.grails.commons.InjectableGrailsClass;

public interface TranslatorClass extends InjectableGrailsClass {
}
