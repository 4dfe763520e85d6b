/*
 * Loads plugin jars into a fresh Grails application and prints what each jar added. load registers
 * and initialises the handlers first. It then treats each jar in turn: it loads every class,
 * builds the jar's project from its *Project classes, and only then walks the other classes,
 * handing that project to plugin classes and adding each class under the first handler that
 * accepts it. A failing jar, project or class is printed to the given stream and skipped. Once
 * every jar is done, each artefact is printed, with details for plugin classes.
 */
package com.vallenix.mws;

import com.vallenix.mws.gapi.parsers.GapiParserArtefactHandler;
import com.vallenix.mws.gapi.requests.GapiRequestArtefactHandler;
import com.vallenix.mws.gapi.serializers.GapiSerializerArtefactHandler;
import com.vallenix.mws.hooks.HookArtefactHandler;
import com.vallenix.mws.plugins.JarClassLoader;
import com.vallenix.mws.plugins.artefacts.MWSPluginArtefactHandler;
import com.vallenix.mws.plugins.artefacts.MWSPluginClass;
import com.vallenix.mws.plugins.artefacts.MWSPluginProject;
import com.vallenix.mws.plugins.artefacts.TranslatorArtefactHandler;

import groovy.lang.Closure;
import groovy.lang.GroovyObject;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.codehaus.groovy.grails.commons.ArtefactHandler;
import org.codehaus.groovy.grails.commons.DefaultGrailsApplication;
import org.codehaus.groovy.grails.commons.GrailsApplication;
import org.codehaus.groovy.grails.commons.GrailsClass;
import org.codehaus.groovy.grails.commons.GrailsMetaClassUtils;
import org.codehaus.groovy.grails.validation.ConstrainedProperty;

/**
 * Does the service's part at start-up: loads plugin jars into a Grails application with the
 * project's artefact handlers, and reports what it loaded.
 */
public class PluginLoader {

	/**
	 * A class whose name ends with this is read as its jar's project and is never offered to the
	 * artefact handlers.
	 */
	private static final String PROJECT_SUFFIX = "Project";

	/**
	 * Each argument is a jar path, the report goes to standard output, and the returned
	 * application is dropped.
	 */
	public static void main(String[] jarPaths) {
		load(jarPaths, System.out);
	}

	/**
	 * Loads each jar's classes through a JarClassLoader whose parent is the thread's context class
	 * loader. A jar's *Project class is handed to the jar's plugin classes; a jar, class or project
	 * that fails is reported and the rest still load. Only the project's six artefact handlers, not
	 * Grails' own, take classes from the jars.
	 */
	public static GrailsApplication load(String[] jarPaths, PrintStream out) {
		ClassLoader parent = Thread.currentThread().getContextClassLoader();
		// The application starts with no classes; every class from the jars reaches it later
		// through addArtefact.
		DefaultGrailsApplication application = new DefaultGrailsApplication(new Class<?>[0], parent);
		MWSPluginArtefactHandler pluginHandler = new MWSPluginArtefactHandler();
		// The order matters, because a class is added under the first handler that accepts it, so
		// the plugin handler gets the first look at every class.
		ArtefactHandler[] handlers = {pluginHandler, new TranslatorArtefactHandler(), new HookArtefactHandler(),
				new GapiRequestArtefactHandler(), new GapiParserArtefactHandler(), new GapiSerializerArtefactHandler()};
		for (ArtefactHandler handler : handlers) {
			application.registerArtefactHandler(handler);
		}
		application.initialise();

		for (String jarPath : jarPaths) {
			List<Class<?>> classes;
			try {
				// A separate loader per jar, so each jar's classes and resources come from that
				// jar. If any class fails to load, the whole jar is reported and none of its
				// classes are used.
				classes = loadClasses(new JarClassLoader(new File(jarPath), parent), jarPath);
			} catch (IOException e) {
				out.println(jarPath + " failed: " + message(e));
				continue;
			}
			// With several *Project classes in one jar, the last one that builds without error
			// wins; a failing one leaves the earlier value, or null.
			MWSPluginProject project = null;
			// Projects are built in a pass of their own, so the project is known before any plugin
			// class, whatever order the jar lists its entries in.
			for (Class<?> clazz : classes) {
				if (clazz.getName().endsWith(PROJECT_SUFFIX)) {
					try {
						project = new MWSPluginProject(clazz, application);
					} catch (Exception e) {
						out.println(clazz.getName() + " failed: " + message(e));
					}
				}
			}
			for (Class<?> clazz : classes) {
				if (clazz.getName().endsWith(PROJECT_SUFFIX)) {
					continue;
				}
				// isArtefactClass is called for every class, because its errors are read straight
				// after to explain why a class named like a plugin was refused.
				boolean plugin = pluginHandler.isArtefactClass(clazz);
				// A plugin class in a jar without a usable project gets no pluginProject property
				// here.
				if (plugin && project != null) {
					handOn(project, clazz);
				} else if (!plugin && clazz.getName().endsWith(MWSPluginArtefactHandler.SUFFIX)) {
					out.println(clazz.getName() + " refused: " + pluginHandler.getErrors());
				}
				try {
					// A class that no handler accepts is left out without a word; the test's
					// ReportService shows this.
					for (ArtefactHandler handler : handlers) {
						if (handler.isArtefact(clazz)) {
							application.addArtefact(handler.getType(), clazz);
							break;
						}
					}
				} catch (RuntimeException e) {
					out.println(clazz.getName() + " failed: " + message(e));
				}
			}
		}

		// Reporting waits until every jar is loaded, so the output lists each handler's artefacts
		// together, not in jar order.
		for (ArtefactHandler handler : application.getArtefactHandlers()) {
			for (GrailsClass artefact : application.getArtefacts(handler.getType())) {
				out.println(artefact);
				if (artefact instanceof MWSPluginClass) {
					report((MWSPluginClass) artefact, out);
				}
			}
		}
		return application;
	}

	/**
	 * Turns each .class entry into a binary name and loads it through the loader, in jar entry
	 * order. The jar is closed in the finally block even when a class fails. A
	 * ClassNotFoundException is rethrown as an IOException, so load treats it as a failed jar.
	 */
	private static List<Class<?>> loadClasses(ClassLoader loader, String jarPath) throws IOException {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		JarFile jar = new JarFile(jarPath);
		try {
			for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
				String name = entries.nextElement().getName();
				if (name.endsWith(".class")) {
					// For example, the entry a/b/ExamplePlugin.class becomes a.b.ExamplePlugin.
					classes.add(loader.loadClass(name.substring(0, name.length() - ".class".length()).replace('/', '.')));
				}
			}
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		} finally {
			jar.close();
		}
		return classes;
	}

	/**
	 * Gives the plugin class the static pluginProject property that DefaultMWSPluginClass reads.
	 */
	private static void handOn(final MWSPluginProject project, Class<?> pluginClass) {
		// The "static" property of the ExpandoMetaClass adds static members. A static closure
		// named getPluginProject acts as a getter, so Groovy code can read pluginProject as a
		// static property.
		GroovyObject staticProperties = (GroovyObject) GrailsMetaClassUtils.getExpandoMetaClass(pluginClass).getProperty("static");
		// The closure's owner is the project, and every call returns that same project instance.
		staticProperties.setProperty("getPluginProject", new Closure<MWSPluginProject>(project) {
			public MWSPluginProject doCall() {
				return project;
			}
		});
	}

	/**
	 * Prints the plugin's details as indented lines under its artefact line; the test matches the
	 * exact text of the first lines.
	 */
	private static void report(MWSPluginClass plugin, PrintStream out) {
		out.println("  title: " + plugin.getTitle() + ", version: " + plugin.getVersion());
		// The realized event component is printed in hex, as in "0x205" for the test's
		// ExamplePlugin.
		out.println("  event component: 0x" + Integer.toHexString(plugin.getRealizedEventComponent()));
		List<String> webServices = new ArrayList<String>();
		for (String webService : plugin.getWebServices()) {
			// Unsecured web services are marked, so the list reads like [status, ping
			// (unsecured)].
			webServices.add(plugin.isWebServiceUnsecured(webService) ? webService + " (unsecured)" : webService);
		}
		out.println("  web services: " + webServices);
		out.println("  polls: " + plugin.hasPollMethod());
		List<String> constraints = new ArrayList<String>();
		for (Map.Entry<String, ConstrainedProperty> constraint : plugin.getConstraints().entrySet()) {
			// Each constraint is shown by its property name and the simple name of its type, such
			// as "pollInterval (Integer)".
			constraints.add(constraint.getKey() + " (" + constraint.getValue().getPropertyType().getSimpleName() + ")");
		}
		out.println("  constraints: " + constraints);
		MWSPluginProject project = plugin.getPluginProject();
		out.println("  project: " + project.getName() + ", mwsVersion: " + project.getMwsVersion() +
				", commonsVersion: " + project.getCommonsVersion() + ", initialPlugins: " + project.getInitialPlugins());
		out.println("  documentation: " + plugin.getDocumentation());
	}

	/**
	 * Reports the innermost cause's message, so an IOException that wraps a ClassNotFoundException
	 * shows the ClassNotFoundException's text. With no cause, getRootCause returns null and the
	 * exception's own message is used.
	 */
	private static String message(Exception e) {
		Throwable cause = ExceptionUtils.getRootCause(e);
		return (cause == null ? e : cause).getMessage();
	}
}
