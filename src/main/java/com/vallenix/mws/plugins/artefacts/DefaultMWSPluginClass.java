/*
 * Wraps a plugin class as a Grails artefact and reads its descriptive metadata (title, version,
 * links, event component) at construction from static properties or static getter meta-methods,
 * using empty strings or shared defaults when a value is absent. The constructor then runs the
 * class's static constraints closure against a PluginConstrainedPropertyBuilder to build the
 * constrained-property map, and turns a type error there into a bad-request MWSException.
 * Documentation is read through the jar class loader registered for the class, preferring HTML
 * over markdown and a plugin-named README over the generic one; markdown is converted to HTML with
 * pegdown. Web service methods are found by reflection: public methods returning Object that take
 * a single Map.
 */
package com.vallenix.mws.plugins.artefacts;

import com.vallenix.mws.exceptions.MWSException;
import com.vallenix.mws.plugins.JarClassLoader;
import com.vallenix.mws.plugins.constraints.PluginConstrainedPropertyBuilder;
import com.vallenix.mws.utils.MessageUtility;
import com.adaptc.mws.plugins.Unsecured;

import groovy.lang.Closure;
import groovy.lang.MetaMethod;
import groovy.lang.MissingPropertyException;
import groovy.util.ConfigObject;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.groovy.grails.commons.AbstractInjectableGrailsClass;
import org.codehaus.groovy.grails.commons.GrailsMetaClassUtils;
import org.codehaus.groovy.grails.validation.ConstrainedProperty;
import org.pegdown.Extensions;
import org.pegdown.PegDownProcessor;

public class DefaultMWSPluginClass extends AbstractInjectableGrailsClass
	implements MWSPluginClass { 
  private static final String DOCUMENTATION_FILE_PREFIX = "README-";
  private static final String MARKDOWN_SUFFIX = ".md";
  private static final String HTML_SUFFIX = ".html";
  private static final String DEFAULT_MARKDOWN_FILE_PATH = "README" + MARKDOWN_SUFFIX;
  private static final String DEFAULT_HTML_FILE_PATH = "README" + HTML_SUFFIX;

	// Plugin Info properties
	private String title = getStaticMetaPropertyValue("title");
	/**
	 * Field initializers run after the superclass constructor, so the wrapped class is already set
	 * when these meta-property lookups execute.
	 */
	private String description = getStaticMetaPropertyValue("description");
	private String author = getStaticMetaPropertyValue("author");
	private String website;
	private String email;
	private Integer eventComponent;
	private String version;
	private String license;
	private String mwsVersion;
	private String commonsVersion;
	private String issueManagementLink;
	private String documentationLink;
	private String scmLink;

	// Plugin Config properties
	private ConfigObject initialPlugins;

	// Project properties
	private MWSPluginProject pluginProject;

	// Constraint properties
	private Map<String,ConstrainedProperty> constraints;
	
	/**
	 * Uses "Plugin" as the trailing name the superclass strips to form the artefact name.
	 * eventComponent, initialPlugins and pluginProject are read with checkProperty false, so only
	 * a static getter meta-method can supply them; a missing or wrongly typed value yields null,
	 * which the checks below replace with an empty ConfigObject or the shared EMPTY_PROJECT.
	 */
	public DefaultMWSPluginClass(Class<?> clazz) throws MWSException{
		super(clazz, "Plugin");

		website = getStaticMetaPropertyValue("website");
		email = getStaticMetaPropertyValue("email");
		eventComponent = getStaticMetaPropertyValue("eventComponent", Integer.class, false);
		version = getStaticMetaPropertyValue("version");
		license = getStaticMetaPropertyValue("license");
		mwsVersion = getStaticMetaPropertyValue("mwsVersion");
		commonsVersion = getStaticMetaPropertyValue("commonsVersion");
		issueManagementLink = getStaticMetaPropertyValue("issueManagementLink");
		documentationLink = getStaticMetaPropertyValue("documentationLink");
		scmLink = getStaticMetaPropertyValue("scmLink");
		initialPlugins = getStaticMetaPropertyValue("initialPlugins", ConfigObject.class, false);
		// This check and the EMPTY_PROJECT check below keep getInitialPlugins and getPluginProject
		// from ever returning null.
		if (initialPlugins == null){
			initialPlugins = new ConfigObject();
		}
		pluginProject = getStaticMetaPropertyValue("pluginProject", MWSPluginProject.class, false);
		if (pluginProject == null){
			pluginProject = MWSPluginProject.EMPTY_PROJECT;
		}
		// Runs last, once the class metadata is set; it may throw MWSException and abort
		// construction.
		initializeConstraints();
	}

	/**
	 * Same initialization as the single-argument constructor but with a caller-chosen trailing
	 * name; the two bodies have to be kept in step.
	 */
	public DefaultMWSPluginClass(Class<?> clazz, String trailingName) throws MWSException{
		super(clazz, trailingName);

		website = getStaticMetaPropertyValue("website");
		email = getStaticMetaPropertyValue("email");
		eventComponent = getStaticMetaPropertyValue("eventComponent", Integer.class, false);
		version = getStaticMetaPropertyValue("version");
		license = getStaticMetaPropertyValue("license");
		mwsVersion = getStaticMetaPropertyValue("mwsVersion");
		commonsVersion = getStaticMetaPropertyValue("commonsVersion");
		issueManagementLink = getStaticMetaPropertyValue("issueManagementLink");
		documentationLink = getStaticMetaPropertyValue("documentationLink");
		scmLink = getStaticMetaPropertyValue("scmLink");
		initialPlugins = getStaticMetaPropertyValue("initialPlugins", ConfigObject.class, false);
		if (initialPlugins == null){
			initialPlugins = new ConfigObject();
		}
		pluginProject = getStaticMetaPropertyValue("pluginProject", MWSPluginProject.class, false);
		if (pluginProject == null){
			pluginProject = MWSPluginProject.EMPTY_PROJECT;
		}
		initializeConstraints();
	}

	/**
	 * Uses the artefact's property value when one exists; mwsVersion and commonsVersion always
	 * skip that step and go through the static getter. Otherwise it looks for a no-argument static
	 * meta-method such as getScmLink for "scmLink", first on this class's meta class and then on
	 * the superclass's expando meta class. A null or unfound value becomes "", so the string
	 * fields it fills are never null.
	 */
	private String getStaticMetaPropertyValue(String propertyName){
		Object value = null;
		if (hasProperty(propertyName) && !propertyName.equals("mwsVersion") && !propertyName.equals("commonsVersion")){
			value = getPropertyValue(propertyName);
		} else {
			String methodName = "get" + StringUtils.capitalize(propertyName);
			MetaMethod method = getMetaClass().getStaticMetaMethod(methodName, null);
			if (method  == null){
				method  = GrailsMetaClassUtils.getExpandoMetaClass(getClazz().getSuperclass())
				.getStaticMetaMethod(methodName, null);
			}
			if (method != null) {
				// Invoked with the plugin class as the target, since the method is static.
				value = method.invoke(getClazz(), (Object[]) null);
			}
		}
		return value == null ? "" : value.toString();
	}

	/**
	 * Typed variant: returns null when nothing is found or the value is not an instance of
	 * expectedType. For example, an eventComponent supplied as a String gives null instead of a
	 * ClassCastException, and the final cast cannot fail because the type was already checked.
	 */
	private <T> T getStaticMetaPropertyValue(String propertyName, Class<T> expectedType, boolean checkProperty){
		Object value = null;
		if (checkProperty && hasProperty(propertyName)){
			value = getPropertyValue(propertyName);
		} else {
			String methodName = "get" + StringUtils.capitalize(propertyName);
			MetaMethod method = getMetaClass().getStaticMetaMethod(methodName, null);
			if (method  == null){
				method  = GrailsMetaClassUtils.getExpandoMetaClass(getClazz().getSuperclass())
					.getStaticMetaMethod(methodName, null);
			}
			if (method != null) {
				value = method.invoke(getClazz(), (Object[]) null);
			}
		}
		if (value == null){
			return null;
		}

		if (!expectedType.isAssignableFrom(value.getClass())){
			return null;
		}

		return (T) value;
	}

	/**
	 * With no constraints closure the map is empty rather than null. Otherwise the closure runs
	 * with the builder as its delegate, and the builder's map of constrained properties becomes
	 * the result.
	 */
	private void initializeConstraints() throws MWSException{
		try{
			Closure constraintsClosure = getStaticMetaPropertyValue("constraints", Closure.class, false);
			if (constraintsClosure == null){
				constraints = new HashMap<String,ConstrainedProperty>();
				return;
			}

			PluginConstrainedPropertyBuilder pluginConstrainedPropertyBuilder
				= new PluginConstrainedPropertyBuilder(getClazz());
			constraintsClosure.setDelegate(pluginConstrainedPropertyBuilder);
			// DELEGATE_ONLY makes every name in the closure resolve against the builder, never
			// against the plugin class that owns the closure.
			constraintsClosure.setResolveStrategy(Closure.DELEGATE_ONLY);
			constraintsClosure.call();

			constraints = pluginConstrainedPropertyBuilder.getConstrainedProperties();
		} catch (MissingPropertyException e){
			MWSException me = new MWSException();
			me.setResponseCode(HttpServletResponse.SC_BAD_REQUEST);
			Map<String, Object> messageMap = new HashMap<String, Object>();
			String expectedType = null;
			// Only pollInterval has a known expected type (Integer); for any other property the
			// expected-type argument is null.
			if (e.getProperty().equals("pollInterval")){
				expectedType = Integer.class.getSimpleName();
			}
			messageMap.put("code", "plugins.constraints.invalid.type.message");
			messageMap.put("args", new Object[]{e.getProperty(), expectedType, e.getType().getSimpleName()});
			me.setMessages(MessageUtility.getMessage(messageMap));
			throw me;
		}
	}

	public String toString() {
		return "MWS Plugin > " + getName();
	}

	// Plugin Info methods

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

	public Integer getEventComponent() {
		return eventComponent;
	}

	/**
	 * Worked values: with no event component, 0xFF | 0x200 gives 0x2FF; with eventComponent 5, the
	 * result is 0x205.
	 */
	public int getRealizedEventComponent() {
		Integer component = eventComponent;
		if (component == null) {
			component = (1 << 8) - 1; // Sets all bits below 0x100
		}
		return 0x200 | component; // Sets the 0x200 bit along with the component bits
	}

	public String getLicense() {
		return license;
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

	// Plugin Config methods

	public ConfigObject getInitialPlugins() {
		return initialPlugins;
	}

	public MWSPluginProject getPluginProject() {
		return pluginProject;
	}

	// Constraint methods

	public Map<String,ConstrainedProperty> getConstraints() {
		return constraints;
	}

  /**
   * Pairs a located documentation resource with whether it is already HTML, so getDocumentation
   * knows whether to convert it.
   */
  private class DocumentationResourceResult {
    private boolean isHtml;
    private URL documentationResource;

    private DocumentationResourceResult(boolean isHtml, URL documentationResource) {
      this.isHtml = isHtml;
      this.documentationResource = documentationResource;
    }
  }

  @Override
	public String getDocumentation(){
    // Two lookups: the class is mapped to its jar through jarClasses, then the jar to its loader
    // through jarClassLoaders; if no loader is found, there is no documentation.
    ClassLoader classLoader = JarClassLoader.jarClassLoaders.get(JarClassLoader.jarClasses.get(getClazz()));
    if (classLoader == null) {
      return null;
    }

    DocumentationResourceResult result = getDocumentationResource(classLoader);
    if (result == null) {
      return null;
    }

    try {
      // The resource is read as UTF-8; HTML content is returned unchanged.
      String documentation = IOUtils.toString(result.documentationResource, "UTF-8");
      if (result.isHtml) {
        return documentation;
      } else {
        // Pegdown extension flags
        PegDownProcessor processor = new PegDownProcessor(Extensions.SMARTYPANTS | Extensions.ABBREVIATIONS | Extensions.TABLES
          | Extensions.DEFINITIONS | Extensions.FENCED_CODE_BLOCKS);
        return processor.markdownToHtml(documentation);
      }
    } catch (IOException e) {
      // A read failure gives null, which matches the interface's contract for an unreadable file.
      return null;
    } catch (final ArrayIndexOutOfBoundsException e) {
			// An ArrayIndexOutOfBoundsException during conversion is not turned into null; it
			// surfaces as a RuntimeException that names the plugin.
			throw new RuntimeException("Failed to convert markdown to html. The " + getName() + " plugin needs to be rebuilt with the latest moab-sdk Gradle plugin.");
    }
  }

  /**
   * Tries four classpath names in order, and the first hit wins. When getName() returns Foo, the
   * order is README-Foo.html, README.html, README-Foo.md, README.md. All HTML candidates are
   * checked before any markdown.
   */
  private DocumentationResourceResult getDocumentationResource(ClassLoader classLoader) {
    URL documentationResource = classLoader.getResource(DOCUMENTATION_FILE_PREFIX + getName() + HTML_SUFFIX);
    if (documentationResource != null) {
      return new DocumentationResourceResult(true, documentationResource);
    }

    documentationResource = classLoader.getResource(DEFAULT_HTML_FILE_PATH);
    if (documentationResource != null) {
      return new DocumentationResourceResult(true, documentationResource);
    }

    documentationResource = classLoader.getResource(DOCUMENTATION_FILE_PREFIX + getName() + MARKDOWN_SUFFIX);
    if (documentationResource != null) {
      return new DocumentationResourceResult(false, documentationResource);
    }

    documentationResource = classLoader.getResource(DEFAULT_MARKDOWN_FILE_PATH);
    if (documentationResource != null) {
      return new DocumentationResourceResult(false, documentationResource);
    }

    return null;
  }

	/**
	 * getMethods covers public methods, including inherited ones. A method qualifies only if its
	 * return type is exactly Object and its single parameter is exactly Map, so Object list(Map
	 * params) qualifies while Object list(HashMap params) or a method returning String does not.
	 * The list order follows reflection.
	 */
	public List<String> getWebServices() {
		List<String> mwsMethods = new ArrayList<String>();
		for (Method method : getClazz().getMethods()) {
			if (method.getReturnType() == Object.class && isMethodAccessible(method)) {
				Class<?>[] parameterTypes = method.getParameterTypes();
				if (parameterTypes.length == 1 && parameterTypes[0] == Map.class) {
					mwsMethods.add(method.getName());
				}
			}
		}

		return mwsMethods;
	}

	/**
	 * Returns true if the plugin has a poll method, false otherwise.
	 * @return true if the plugin has a poll method, false otherwise
	 */
	public boolean hasPollMethod() {
		// Checked through the meta class rather than Java reflection, so meta methods count as
		// well.
		return this.hasMetaMethod("poll");
	}

	/**
	 * Returns true if the web service method is present in the plugin or false
	 * otherwise.
	 * @param webServiceMethod A string containing the web service method name.
	 * @return true if the method is present and false otherwise.
	 */
	public boolean isWebServicePresent(String webServiceMethod){
		try {
			// Applies the same criteria as getWebServices, but only to the named method; getMethod
			// finds public methods whose parameter list is exactly one Map.
			Method method = getClazz().getMethod(webServiceMethod, Map.class);
			return method.getReturnType() == Object.class && isMethodAccessible(method);
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	/**
	 * Returns true if the web service method exists and is annotated with the @Unsecured
	 * annotation. Otherwise it will return false.
	 * @param webServiceMethod A string containing the web service method name.
	 * @return true if the web service should be exposed without authentication.
	 */
	public boolean isWebServiceUnsecured(String webServiceMethod) {
		try {
			// Only presence and the annotation are checked, not return type or accessibility, so
			// this can be true for a method that isWebServicePresent rejects.
			return getClazz().getMethod(webServiceMethod, Map.class).isAnnotationPresent(Unsecured.class);
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	private boolean isMethodAccessible(Method method) {
		String methodStr = method.toString();
		// Method.toString begins with the modifiers, so the prefix test reads visibility. Names
		// starting with this$ are excluded, which covers Groovy's generated helper methods.
		return !(methodStr.startsWith("private ") || methodStr.startsWith("protected ") || method.getName().startsWith("this$"));
	}
}
