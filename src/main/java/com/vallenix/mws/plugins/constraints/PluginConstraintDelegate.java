package com.vallenix.mws.plugins.constraints;

import com.adaptc.mws.plugins.Suite;

import groovy.util.ConfigObject;

import org.codehaus.groovy.grails.commons.GrailsApplication;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;

/**
 * PluginConstraintDelegate provides access to some of the {@link ConfigObject}
 * as well as the current property being validated and the
 * {@link ApplicationContext} from the {@link PluginConstrainedProperty}
 *
 */
public class PluginConstraintDelegate {

    /**
     * The property name of the {@link PluginConstrainedProperty} currently being validated
     */
    private String propertyName;

    /**
     * The applicationContext from {@link PluginConstrainedProperty#applyConstraint}
     */
    private ApplicationContext applicationContext;

    /**
     * @return The name of the property currently being validated
     */
    public String getPropertyName() {
        return propertyName;
    }

    /**
     * @param propertyName - The name of the current property being validated
     */
    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    /**
     * @return The ApplicationContext from {@link PluginConstrainedProperty#applyConstraint}
     */
    public ApplicationContext getApplicationContext() {
        return this.applicationContext;
    }

    /**
     * @return The application config
     */
    public ConfigObject getAppConfig() {
        // Requires setApplicationContext first and a bean named grailsApplication.
        return ((GrailsApplication) applicationContext.getBean("grailsApplication")).getConfig();
    }

    /**
     * @return The suite information for the system
     */
    public Suite getSuite() {
        // Expects mws in the config to be a ConfigObject whose suite entry is a Suite; other
        // shapes fail the cast.
        return (Suite) ((ConfigObject) getAppConfig().get("mws")).get("suite");
    }

    /**
     * Sets the ApplicationContext from {@link PluginConstrainedProperty#applyConstraint}
     * @param applicationContext - The ApplicationContext to use
     */
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Get a service by name
     * @param name - The name of the service to lookup
     * @return The service bean, or null if there is none with that name
     */
    public Object getService(String name) {

        // Catch cases where the name is null
        if (name == null) {
            return null;
        }

        try {
            return applicationContext.getBean(name);
        } catch (NoSuchBeanDefinitionException e) {
            return null;
        }
    }
}
