/*
 * Holds plugin metadata taken from a project class whose name ends in Project. The two-argument
 * constructor instantiates that class, reads each property only when the BeanWrapper reports it
 * readable, validates the mwsVersion and commonsVersion ranges against the running application,
 * and interprets the initialPlugins closure into a ConfigObject. A private constructor fills
 * defaults over EmptyMWSPluginProject; EMPTY_PROJECT and the name-only constructor use it, and the
 * latter's name overrides getName.
 */
package com.vallenix.mws.plugins.artefacts;

import groovy.lang.Closure;
import groovy.lang.GroovyObject;
import groovy.util.ConfigObject;

import java.util.Map;

import org.codehaus.groovy.grails.commons.AbstractInjectableGrailsClass;
import org.codehaus.groovy.grails.commons.GrailsApplication;
import org.codehaus.groovy.grails.commons.GrailsClassUtils;
import org.codehaus.groovy.grails.validation.ConstrainedProperty;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

public class MWSPluginProject extends AbstractInjectableGrailsClass
	implements MWSPluginProperties {

	final static String SUFFIX = "Project";
	/**
	 * Shared default used when a plugin supplies no project: empty strings, wildcard version
	 * ranges and an empty ConfigObject.
	 */
	final static MWSPluginProject EMPTY_PROJECT = new MWSPluginProject();

	String overrideName;
	Class projectClass;
	BeanWrapper projectBean;
	GroovyObject project;

	String title;
	String description;
	String author;
	String website;
	String email;
	Integer eventComponent;
	String version;
	String license;
	String mwsVersion;
	String commonsVersion;
	String issueManagementLink;
	String documentationLink;
	String scmLink;

	ConfigObject initialPlugins;

	private MWSPluginProject() {
		super(EmptyMWSPluginProject.class, SUFFIX);

		title = "";
		description = "";
		author = "";
		website = "";
		email = "";
		version = "";
		license = "";
		eventComponent = null;
		// Wildcards in the same "first > last" form that the version validators produce.
		mwsVersion = "* > *";
		commonsVersion = "* > *";
		issueManagementLink = "";
		documentationLink = "";
		scmLink = "";
		initialPlugins = new ConfigObject();
	}

	/**
	 * Builds the defaults, then stores a name that getName returns in place of the class-derived
	 * one.
	 */
	public MWSPluginProject(String name){
		this();
		overrideName = name;
	}

	public MWSPluginProject(Class projectClass, GrailsApplication grailsApplication) throws Exception {
		super(projectClass, SUFFIX);

		// Checked after the superclass constructor, so a wrongly named class fails here before it
		// is instantiated.
		if (!projectClass.getName().endsWith(SUFFIX)){
			throw new IllegalArgumentException("Class " + projectClass.getName() + " is an invalid project file.");
		}

		// The instance must be a GroovyObject, otherwise the cast throws; the BeanWrapper over it
		// is what getProjectFieldValue uses to test readability.
		project = (GroovyObject) newInstance();
		projectBean = new BeanWrapperImpl(project);
		// Unlike DefaultMWSPluginClass, these string fields can be null (the property is not
		// readable) as well as "" (it is readable but null).
		title = getProjectFieldValue("title");
		description = getProjectFieldValue("description");
		author = getProjectFieldValue("author");
		website = getProjectFieldValue("website");
		email = getProjectFieldValue("email");
		eventComponent = getProjectFieldValue("eventComponent", Integer.class);
		version = getProjectFieldValue("version");
		license = getProjectFieldValue("license");
		// Validation may throw, which aborts construction of the project.
		mwsVersion = getAndValidateMwsVersion(grailsApplication,
			 getProjectFieldValue("mwsVersion"));
		commonsVersion = getAndValidateCommonsVersion(grailsApplication,
			 getProjectFieldValue("commonsVersion"));
		issueManagementLink = getProjectFieldValue("issueManagementLink");
		documentationLink = getProjectFieldValue("documentationLink");
		scmLink = getProjectFieldValue("scmLink");
		// A closure is interpreted by MWSPluginConfigurationInterpreter with the application; an
		// absent or non-closure value gives an empty ConfigObject.
		Closure initialPluginsClosure = getProjectFieldValue("initialPlugins", Closure.class);
		if (initialPluginsClosure == null){
			initialPlugins = new ConfigObject();
		} else {
			MWSPluginConfigurationInterpreter configurationHandler = new MWSPluginConfigurationInterpreter(
				initialPluginsClosure, grailsApplication);
			initialPlugins = configurationHandler.getConfigObject();
		}
	}

	public MWSPluginProject(Class projectClass, String trailingName){
		super(projectClass, trailingName);
		// Always throws once the superclass constructor has run, so no instance is ever built this
		// way.
		throw new IllegalArgumentException("The MWSPluginProject constructor with the trailing name must not be called");
	}

	/**
	 * Three outcomes: null when the bean cannot read the property, "" when the value is null,
	 * otherwise the value's toString.
	 */
	private String getProjectFieldValue(String propertyName) {
		if(!projectBean.isReadableProperty(propertyName)){
			return null;
		}

		Object val = GrailsClassUtils.getPropertyOrStaticPropertyOrFieldValue(project, propertyName);
		if (val == null) {
			return "";
		} else {
			return val.toString();
		}
	}

	/**
	 * Returns null when the property is unreadable or null, or when its value is not an instance
	 * of expectedType.
	 */
	private <T> T getProjectFieldValue(String propertyName, Class<T> expectedType){
		if(!projectBean.isReadableProperty(propertyName)){
			return null;
		}

		Object val = GrailsClassUtils.getPropertyOrStaticPropertyOrFieldValue(project, propertyName);
		if (val == null) {
			return null;
		}

		if (!expectedType.isAssignableFrom(val.getClass())){
			return null;
		}

		return  (T) val;
	}

	/**
	 * The range is checked against the application version, and the stored value is rebuilt as the
	 * validator's first version, " > ", then its last version.
	 */
	private String getAndValidateMwsVersion(GrailsApplication grailsApplication, String mwsVersion) throws Exception {
		MWSPluginVersionValidator validator = new MWSPluginVersionValidator("mwsVersion", mwsVersion);
		validator.validFor(grailsApplication.getMetadata().getApplicationVersion());
		return validator.getFirstVersion() + " > " + validator.getLastVersion();
	}

	private String getAndValidateCommonsVersion(GrailsApplication grailsApplication, String commonsVersion) throws Exception {
		MWSPluginVersionValidator validator = new MWSPluginVersionValidator("commonsVersion", commonsVersion);
		// Commons compatibility is checked against the application metadata entry
		// plugin.commons.version.
		validator.validFor(grailsApplication.getMetadata().getProperty("plugin.commons.version"));
		return validator.getFirstVersion() + " > " + validator.getLastVersion();
	}

	public String getName() {
		if (overrideName != null){
			return overrideName;
		} else {
			return super.getName();
		}
	}

	public String toString() {
		return getClazz().getName();
	}
	
	// Project field getter methods

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getAuthor() {
		return author;
	}

	public String getWebsite() {
		return website;
	}

	public String getEmail() {
		return email;
	}

	public String getLicense() {
		return license;
	}

	public Integer getEventComponent(){
		return eventComponent;
	}

	/**
	 * Same rule as the plugin class: null gives 0x2FF, while eventComponent 3 gives 0x203.
	 */
	public int getRealizedEventComponent() {
		Integer component = eventComponent;
		if (component == null) {
			component = (1 << 8) - 1; // Sets all bits below 0x100
		}
		return 0x200 | component; // Sets the 0x200 bit along with the component bits
	}

	public String getMwsVersion() {
		return mwsVersion;
	}

	public String getCommonsVersion() {
		return commonsVersion;
	}

	public String getVersion() {
		return version;
	}

	public String getIssueManagementLink() {
		return issueManagementLink;
	}

	public String getDocumentationLink() {
		return documentationLink;
	}

	public String getScmLink() {
		return scmLink;
	}

	public ConfigObject getInitialPlugins() {
		return initialPlugins;
	}

	/**
	 * A project never supplies constraints.
	 */
	public Map<String,ConstrainedProperty> getConstraints() {
		return null;
	}
}
