/*
 * Tests PluginLoader end to end: Groovy sources are compiled into jars in a temporary folder,
 * those jars are loaded, and both the resulting artefacts and the printed report are checked.
 * Every load in a test writes to the same buffer, so printed() returns everything printed so far
 * and checks use contains. The version range rules of MWSPluginVersionValidator are checked
 * directly, without loading anything. The documentation test swaps the thread's context class
 * loader, which load takes as the parent of each jar's loader.
 */
package com.vallenix.mws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vallenix.mws.exceptions.MWSException;
import com.vallenix.mws.plugins.artefacts.EmptyMWSPluginProject;
import com.vallenix.mws.plugins.artefacts.MWSPluginArtefactHandler;
import com.vallenix.mws.plugins.artefacts.MWSPluginClass;
import com.vallenix.mws.plugins.artefacts.MWSPluginProject;
import com.vallenix.mws.plugins.artefacts.MWSPluginVersionValidator;

import groovy.lang.GroovyClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.FileUtils;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.grails.commons.GrailsApplication;
import org.codehaus.groovy.grails.commons.GrailsClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginLoaderTest {

	/**
	 * Each test gets new folders, and JUnit deletes them, with the jars they hold, after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit makes a new test instance for each test method, so each test starts with an empty
	 * buffer.
	 */
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();

	/**
	 * Compiles the Groovy sources into a jar that also holds the given resources (name, text, ...).
	 */
	private String jar(String[] sources, String... resources) throws Exception {
		// A new folder on every call keeps the classes of two jars apart, and the folder's unique
		// name also gives the jar a unique file name.
		File classes = folder.newFolder();
		CompilerConfiguration configuration = new CompilerConfiguration();
		configuration.setTargetDirectory(classes);
		// Compiling against the test class path lets the sources import project classes such as
		// AbstractPlugin.
		CompilationUnit unit = new CompilationUnit(configuration, null, new GroovyClassLoader(getClass().getClassLoader()));
		for (int i = 0; i < sources.length; i++) {
			// Each source needs a distinct unit name; the compiled classes take the names the
			// sources declare, such as ExamplePlugin.class.
			unit.addSource("Source" + i + ".groovy", sources[i]);
		}
		unit.compile();
		File jar = new File(folder.getRoot(), classes.getName() + ".jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		// The sources declare no package, so every class file lies at the folder's root and goes
		// to the jar's root.
		for (File file : classes.listFiles()) {
			out.putNextEntry(new JarEntry(file.getName()));
			out.write(FileUtils.readFileToByteArray(file));
		}
		// resources alternates name and text, so "README.md", "# Generic" adds a README.md entry
		// holding that text.
		for (int i = 0; i < resources.length; i += 2) {
			out.putNextEntry(new JarEntry(resources[i]));
			out.write(resources[i + 1].getBytes("UTF-8"));
		}
		out.close();
		return jar.getPath();
	}

	private GrailsApplication load(String... jars) throws Exception {
		// Auto-flush with UTF-8, so printed() decodes everything written so far with the same
		// charset.
		return PluginLoader.load(jars, new PrintStream(output, true, "UTF-8"));
	}

	private String printed() throws Exception {
		return output.toString("UTF-8");
	}

	/**
	 * Keys artefacts by their Grails name, which drops the type suffix: ExamplePlugin is found as
	 * "Example".
	 */
	private static Map<String, GrailsClass> artefacts(GrailsApplication application, String type) {
		Map<String, GrailsClass> artefacts = new HashMap<String, GrailsClass>();
		for (GrailsClass artefact : application.getArtefacts(type)) {
			artefacts.put(artefact.getName(), artefact);
		}
		return artefacts;
	}

	private static MWSPluginClass plugin(GrailsApplication application, String name) {
		return (MWSPluginClass) artefacts(application, MWSPluginArtefactHandler.TYPE).get(name);
	}

	/**
	 * One jar holds four classes. ExamplePlugin extends AbstractPlugin, IdPlugin only has an id
	 * and a web service, BadPlugin lacks an id, and BrokenPlugin declares a pollInterval min of
	 * 1.5.
	 */
	@Test
	public void pluginClassesAreReadAndOthersRefused() throws Exception {
		GrailsApplication application = load(jar(new String[]{
				"import com.adaptc.mws.plugins.*\n" +
				"class ExamplePlugin extends AbstractPlugin {\n" +
				"  static title = 'Example'\n  static description = 'Does examples'\n  static author = 'Ann'\n" +
				"  static website = 'http://example.org'\n  static email = 'ann@example.org'\n  static version = '1.2'\n" +
				"  static license = 'MIT'\n  static scmLink = 'http://example.org/scm'\n  static eventComponent = 5\n" +
				"  def poll() {}\n" +
				"  def status(Map params) { 'ok' }\n" +
				"  @Unsecured def ping(Map params) { 'pong' }\n" +
				"  String typed(Map params) { 'not a web service' }\n" +
				"  def twoArguments(Map params, String other) {}\n" +
				"  private privateService(Map params) {}\n" +
				"}",
				"class IdPlugin { String id\n static version = '0.1'\n def status(Map params) {} }",
				"class BadPlugin { def status(Map params) {} }",
				"class BrokenPlugin { String id\n static constraints = { pollInterval(min: 1.5) } }"}));

		MWSPluginClass example = plugin(application, "Example");
		assertEquals("MWS Plugin > Example", example.toString());
		assertEquals(Arrays.asList("Example", "Does examples", "Ann", "http://example.org", "ann@example.org", "1.2", "MIT", "http://example.org/scm", ""),
				Arrays.asList(example.getTitle(), example.getDescription(), example.getAuthor(), example.getWebsite(), example.getEmail(),
						example.getVersion(), example.getLicense(), example.getScmLink(), example.getDocumentationLink()));
		assertEquals(Integer.valueOf(5), example.getEventComponent());
		// The declared eventComponent 5 is realized as 0x205, while IdPlugin, which declares none,
		// gets 0x2ff.
		assertEquals(0x205, example.getRealizedEventComponent());
		// Exactly status and ping count as web services; poll, typed with its String return,
		// twoArguments and privateService are all left out.
		assertEquals(new HashSet<String>(Arrays.asList("status", "ping")), new HashSet<String>(example.getWebServices()));
		assertTrue(example.isWebServicePresent("status"));
		assertFalse(example.isWebServicePresent("typed"));
		assertTrue(example.isWebServiceUnsecured("ping"));
		assertFalse(example.isWebServiceUnsecured("status"));
		assertTrue(example.hasPollMethod());

		MWSPluginClass idPlugin = plugin(application, "Id");
		assertEquals(0x2ff, idPlugin.getRealizedEventComponent());
		assertFalse(idPlugin.hasPollMethod());
		assertFalse(printed(), printed().contains("IdPlugin failed"));

		assertNull(plugin(application, "Bad"));
		// The refusal lists the plugin handler's errors for BadPlugin: no setId, and neither
		// AbstractPlugin nor the required methods.
		assertTrue(printed(), printed().contains("BadPlugin refused: [Method 'setId' with return type 'void' is missing from class, " +
				"Class does not optionally extend AbstractPlugin and is missing required methods]"));
		assertNull(plugin(application, "Broken"));
		// The rejected min constraint arrives as a 400 MWSException, printed through the loader's
		// failure branch; the plugin is not added.
		assertTrue(printed(), printed().contains("BrokenPlugin failed: (400): [The constraint for property pollInterval"));
		// Checks the layout of the report: the artefact line, then indented details in a fixed
		// order.
		assertTrue(printed(), printed().contains("MWS Plugin > Example\n  title: Example, version: 1.2\n  event component: 0x205\n"));
	}

	@Test
	public void projectReachesThePluginsOfItsJar() throws Exception {
		// The project's name comes from its class name without "Project", so ExampleProject
		// reaches ExamplePlugin as the project "Example".
		String withProject = jar(new String[]{
				"class ExampleProject {\n" +
				"  def title = 'Example project'\n  def version = '3.0'\n" +
				"  def mwsVersion = '1.0 > 2.0'\n  def commonsVersion = '0.9'\n" +
				"  def initialPlugins = {\n" +
				"    example {\n      pluginType = 'Example'\n      pollInterval = 30\n      config {\n        url = 'exec://x'\n      }\n    }\n" +
				"  }\n" +
				"}",
				"class ExamplePlugin { String id }"});
		String withOldProject = jar(new String[]{
				"class OldProject { def mwsVersion = '2.0 > 3.0' }",
				"class OldPlugin { String id }"});
		GrailsApplication application = load(withProject, withOldProject);

		MWSPluginProject project = plugin(application, "Example").getPluginProject();
		assertEquals("Example", project.getName());
		assertEquals("Example project", project.getTitle());
		assertEquals("3.0", project.getVersion());
		assertEquals("1.0 > 2.0", project.getMwsVersion());
		// A single version is a range open above, so '0.9' reads back as "0.9 > *".
		assertEquals("0.9 > *", project.getCommonsVersion());
		Map<String, Object> expected = new HashMap<String, Object>();
		expected.put("example.pluginType", "Example");
		expected.put("example.pollInterval", 30);
		expected.put("example.config.url", "exec://x");
		// The initialPlugins closure is read as a configuration, and flatten joins the nested
		// blocks into dotted keys such as example.config.url.
		assertEquals(expected, project.getInitialPlugins().flatten());

		// The running version 1.0.0 lies below 2.0, so OldProject fails. OldPlugin still loads,
		// and its project is an EmptyMWSPluginProject although the loader handed it none.
		assertTrue(printed(), printed().contains("OldProject failed: (400): [The mwsVersion range 2.0 > 3.0 does not include version 1.0.0]"));
		assertEquals(EmptyMWSPluginProject.class, plugin(application, "Old").getPluginProject().getClazz());
	}

	@Test
	public void versionRangesCompareNumericSegments() throws Exception {
		// A null or blank range leaves both ends at "*", and so admits every version.
		assertRange("* > *", null);
		assertRange("* > *", " ");
		assertRange("1.5 > *", "1.5");
		assertRange("* > 2", "* > 2");

		// Segments compare as numbers, so 1.10 is above 1.9, and 1.10.0 equals 1.10 because a
		// missing segment counts as 0.
		MWSPluginVersionValidator validator = new MWSPluginVersionValidator("commonsVersion", "1.9 > 1.10");
		validator.validFor("1.9");
		validator.validFor("1.10.0");
		// 1.8.9 is below 1.9 since 8 < 9, 1.11 is above 1.10 since 11 > 10, and 2 is above both
		// since 2 > 1.
		for (String outside : new String[]{"1.8.9", "1.11", "2"}) {
			try {
				validator.validFor(outside);
				fail(outside);
			} catch (MWSException e) {
				assertEquals("(400): [The commonsVersion range 1.9 > 1.10 does not include version " + outside + "]", e.getMessage());
			}
		}
	}

	private static void assertRange(String expected, String range) {
		MWSPluginVersionValidator validator = new MWSPluginVersionValidator("mwsVersion", range);
		assertEquals(expected, validator.getFirstVersion() + " > " + validator.getLastVersion());
	}

	/**
	 * A README.md placed on the context class loader must not become any plugin's documentation,
	 * because each jar's loader takes resources from its own jar alone.
	 */
	@Test
	public void documentationComesFromThePluginsOwnJar() throws Exception {
		File elsewhere = folder.newFolder();
		FileUtils.writeStringToFile(new File(elsewhere, "README.md"), "# Not mine");
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		ClassLoader withReadme = new URLClassLoader(new URL[]{elsewhere.toURI().toURL()}, contextClassLoader);
		// Makes sure the decoy is really reachable through the context loader, so the null for
		// PlainPlugin means something.
		assertNotNull(withReadme.getResource("README.md"));
		Thread.currentThread().setContextClassLoader(withReadme);
		GrailsApplication application;
		try {
			// The first jar holds both a plugin-specific README-Doc.md and a generic README.md;
			// the second holds README-Html.md and README.html; the third has no documentation at
			// all.
			application = load(
					jar(new String[]{"class DocPlugin { String id }", "class OtherPlugin { String id }"},
							"README-Doc.md", "# Doc\n\nSome *docs*.", "README.md", "# Generic"),
					jar(new String[]{"class HtmlPlugin { String id }"}, "README-Html.md", "# Markdown", "README.html", "<p>HTML</p>"),
					jar(new String[]{"class PlainPlugin { String id }"}));
		} finally {
			// Restored in finally, so a failing load does not leave the decoy loader on the thread
			// for later tests.
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}

		// Markdown is rendered to HTML. OtherPlugin falls back to its jar's generic README.md, and
		// HtmlPlugin gets README.html rather than README-Html.md.
		assertEquals("<h1>Doc</h1>\n<p>Some <em>docs</em>.</p>", plugin(application, "Doc").getDocumentation());
		assertEquals("<h1>Generic</h1>", plugin(application, "Other").getDocumentation());
		assertEquals("<p>HTML</p>", plugin(application, "Html").getDocumentation());
		assertNull(plugin(application, "Plain").getDocumentation());
	}

	@Test
	public void otherArtefactsLandWithTheirTypes() throws Exception {
		// A path to a jar that does not exist must only be reported; the jar after it still loads.
		String missing = new File(folder.getRoot(), "missing.jar").getPath();
		GrailsApplication application = load(missing, jar(new String[]{"class NativeTranslator {}", "class StartupHooks {}",
				"class JobRequest {}", "class JobParser {}", "class JobSerializer {}", "class ReportService {}"}));

		// Each name loses its type suffix, and each toString shows the artefact's type label, such
		// as "Native Translator > Native".
		assertEquals("Native Translator > Native", String.valueOf(artefacts(application, "Translator").get("Native")));
		assertEquals("Hooks > Startup", String.valueOf(artefacts(application, "Hook").get("Startup")));
		assertEquals("GAPI Request > Job", String.valueOf(artefacts(application, "GapiRequest").get("Job")));
		assertEquals("GAPI Parser > Job", String.valueOf(artefacts(application, "GapiParser").get("Job")));
		assertEquals("GAPI Serializer > Job", String.valueOf(artefacts(application, "GapiSerializer").get("Job")));
		assertTrue(printed(), printed().contains("Hooks > Startup\n"));
		// ReportService is accepted by none of the six handlers, so it is neither added nor
		// printed.
		assertFalse(printed(), printed().contains("Report"));
		assertTrue(printed(), printed().contains(missing + " failed: "));
	}
}
