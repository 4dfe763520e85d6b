package com.vallenix.mws.plugins.artefacts;

import groovy.util.ConfigObject;

import java.util.Map;

import org.codehaus.groovy.grails.validation.ConstrainedProperty;

/**
 * Descriptive and configuration properties of a plugin.
 */
public interface MWSPluginProperties {

	/**
	 * @return A string containing the plugin title.
	 */
	public String getTitle();

	/**
	 * @return A string containing the plugin description.
	 */
	public String getDescription();

	/**
	 * @return A string containing the plugin author.
	 */
	public String getAuthor();

	/**
	 * @return A string containing the plugin website.
	 */
	public String getWebsite();

	/**
	 * @return A string containing the plugin email.
	 */
	public String getEmail();

	/**
	 * @return A string containing the plugin license.
	 */
	public String getLicense();

	/**
	 * @return The event component value as declared, or null if none was declared
	 */
	public Integer getEventComponent();

	/**
	 * @return The event component value, with the 0x200 bit always set
	 */
	public int getRealizedEventComponent();

	/**
	 * @return A string containing the range for compatible MWS versions.
	 */
	public String getMwsVersion();

	/**
	 * @return A string containing the range for compatible MWS Commons versions.
	 */
	public String getCommonsVersion();

	/**
	 * @return A string containing the plugin version.
	 */
	public String getVersion();

	/**
	 * @return A string containing a link to a web site that tracks issues for the plugin, e.g. github's issues page
	 */
	public String getIssueManagementLink();

	/**
	 * @return A string containing a link to the plugin's documentation if any
	 */
	public String getDocumentationLink();

	/**
	 * @return A string containing a link to the plugin's source code if any
	 */
	public String getScmLink();

	/**
	 * Return the config for the initial plugins.
	 * @return A reference to the ConfigObject for this plugin.
	 */
	public ConfigObject getInitialPlugins();

	/**
	 * Return the constrains for this plugin configuration
	 * @return A map for all the constrained properties for this plugin
	 */
	public Map<String,ConstrainedProperty> getConstraints();
}
