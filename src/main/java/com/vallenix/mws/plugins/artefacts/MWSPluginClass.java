package com.vallenix.mws.plugins.artefacts;

import groovy.util.ConfigObject;

import java.util.List;
import java.util.Map;

import org.codehaus.groovy.grails.commons.InjectableGrailsClass;
import org.codehaus.groovy.grails.validation.ConstrainedProperty;

/**
 * Contract for a loaded plugin artefact: the descriptive properties, plus queries about its web
 * service methods, poll method, constraints and documentation. Implementations read everything
 * from the plugin class itself. A project's overrides are kept separately and reached through
 * getPluginProject, which is never null in DefaultMWSPluginClass.
 */
public interface MWSPluginClass extends InjectableGrailsClass,MWSPluginProperties {

	/**
	 * @return A reference to the project overrides for this plugin
	 */
	public MWSPluginProject getPluginProject();

	/**
	 * Returns the web service methods that can be exposed. Only methods with one argument (the map with parameters), that
	 * return Object and are accessible will be returned by this method.
	 * @return The web service methods that can be exposed
	 */
	public List<String> getWebServices();

	/**
	 * Returns true if the web service method is present in the plugin or false
	 * otherwise.
	 * @param webServiceMethod A string containing the web service method name.
	 * @return true if the method is present and false otherwise.
	 */
	boolean isWebServicePresent(String webServiceMethod);

	/**
	 * Returns true if the web service method exists and is annotated with the @Unsecured
	 * annotation. Otherwise it will return false.
	 * @param webServiceMethod A string containing the web service method name.
	 * @return true if the web service should be exposed without authentication.
	 */
	public boolean isWebServiceUnsecured(String webServiceMethod);

	/**
	 * Returns true if the plugin has a poll method, false otherwise.
	 * @return true if the plugin has a poll method, false otherwise
	 */
	public boolean hasPollMethod();

	/**
	 * @return config - Initial plugins configuration
	 */
	public ConfigObject getInitialPlugins();

	/**
	 * @return constraints - Constrained properties
	 */
	public Map<String,ConstrainedProperty> getConstraints();

	/**
	 * @return the HTML content of the plugin documentation (null if the file was not found in the JAR or if the file could not be read)
	 */
	public String getDocumentation();
}
