package com.vallenix.mws.plugins.artefacts;

import groovy.lang.Closure;
import groovy.lang.Script;
import groovy.util.ConfigObject;
import groovy.util.ConfigSlurper;

import java.util.Collections;

import org.codehaus.groovy.grails.commons.GrailsApplication;

/**
 * Reads a project's initialPlugins closure into a ConfigObject, as ConfigSlurper reads a
 * configuration script. The closure can refer to grailsApplication.
 */
public class MWSPluginConfigurationInterpreter {

	private final Closure<?> closure;
	private final GrailsApplication grailsApplication;

	public MWSPluginConfigurationInterpreter(Closure<?> closure, GrailsApplication grailsApplication) {
		this.closure = closure;
		this.grailsApplication = grailsApplication;
	}

	public ConfigObject getConfigObject() {
		ConfigSlurper configSlurper = new ConfigSlurper();
		configSlurper.setBinding(Collections.singletonMap("grailsApplication", grailsApplication));
		return configSlurper.parse(new ClosureScript());
	}

	/**
	 * A script whose body is the closure, so that the closure's names resolve as the script's do.
	 */
	private class ClosureScript extends Script {
		@Override
		public Object run() {
			Closure<?> body = (Closure<?>) closure.clone();
			body.setDelegate(this);
			body.setResolveStrategy(Closure.DELEGATE_FIRST);
			return body.call();
		}
	}
}
