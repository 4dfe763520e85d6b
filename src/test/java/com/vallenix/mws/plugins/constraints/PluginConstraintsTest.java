/*
 * Tests the plugin constraints support. A Groovy plugin class with a static constraints closure is
 * compiled at runtime, and DefaultMWSPluginClass turns the closure into an ordered map of
 * ConstrainedProperty objects keyed by property name. The tests inspect the derived types and
 * applied constraints, and expect constraints of the wrong type to make plugin construction throw
 * a 400 MWSException. They then validate single values and read the error codes Spring's binding
 * result collects. The last test starts a web application context so the validator closure can
 * reach the suite and a bean by name.
 */
package com.vallenix.mws.plugins.constraints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vallenix.mws.exceptions.MWSException;
import com.vallenix.mws.plugins.artefacts.DefaultMWSPluginClass;
import com.adaptc.mws.plugins.Suite;

import groovy.lang.GroovyClassLoader;
import groovy.util.ConfigObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.grails.commons.DefaultGrailsApplication;
import org.codehaus.groovy.grails.validation.ConstrainedProperty;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.junit.Test;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.mock.web.MockServletContext;
import org.springframework.validation.FieldError;
import org.springframework.validation.MapBindingResult;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.support.StaticWebApplicationContext;

public class PluginConstraintsTest {

	/**
	 * user is declared twice, the second time only to add shared. The checked validator returns
	 * 'wrong.delegate' unless its delegate offers propertyName 'checked' and a Suite, and
	 * otherwise checks membership in getService('acceptedValues'), which the last test registers
	 * as a bean.
	 */
	private static final String PLUGIN = "class ConfiguredPlugin {\n" +
			"  String id\n" +
			"  static constraints = {\n" +
			"    enabled(type: Boolean)\n" +
			"    mode(inList: [1, 2, 3])\n" +
			"    ratio(min: 1.5)\n" +
			"    retries(max: 10L, scriptableUrl: true)\n" +
			"    hosts(minSize: 1)\n" +
			"    url(scriptableUrl: true, required: false)\n" +
			"    command(scriptableUrl: false)\n" +
			"    user(nullable: false, label: 'User name')\n" +
			"    user(shared: 'credentials')\n" +
			"    checked(validator: { value ->\n" +
			"      if (propertyName != 'checked' || !(suite instanceof com.adaptc.mws.plugins.Suite)) return 'wrong.delegate'\n" +
			"      getService('acceptedValues').contains(value)\n" +
			"    })\n" +
			"  }\n" +
			"}";

	private static Class<?> compile(String source) {
		return new GroovyClassLoader(PluginConstraintsTest.class.getClassLoader()).parseClass(source);
	}

	/**
	 * Compiles PLUGIN anew on every call, so each test works on its own property objects.
	 */
	private static Map<String, ConstrainedProperty> constraints() throws MWSException {
		return new DefaultMWSPluginClass(compile(PLUGIN)).getConstraints();
	}

	@Test
	public void constraintsClosureBecomesOrderedProperties() throws Exception {
		Map<String, ConstrainedProperty> constraints = constraints();

		// Ten closure calls yield nine keys in first-declared order; the second user call merges
		// into the existing entry.
		assertEquals(Arrays.asList("enabled", "mode", "ratio", "retries", "hosts", "url", "command", "user", "checked"),
				new ArrayList<String>(constraints.keySet()));
		// Order is the 1-based position of the first declaration: enabled 1 through user 8.
		assertEquals(8, constraints.get("user").getOrder());
		// Types come from the arguments: type: Boolean directly, inList of ints gives Integer, min
		// 1.5 gives Double, max 10L still gives Integer, minSize gives Collection, and url ends up
		// as String.
		assertEquals(Boolean.class, constraints.get("enabled").getPropertyType());
		assertEquals(Integer.class, constraints.get("mode").getPropertyType());
		assertEquals(Double.class, constraints.get("ratio").getPropertyType());
		assertEquals(Integer.class, constraints.get("retries").getPropertyType());
		assertEquals(Collection.class, constraints.get("hosts").getPropertyType());
		assertEquals(String.class, constraints.get("url").getPropertyType());

		// With no required argument the constraint reports required, yet the property is still
		// nullable; the two flags are independent.
		assertTrue(((PluginRequiredConstraint) constraints.get("enabled").getAppliedConstraint("required")).isRequired());
		assertTrue(constraints.get("enabled").isNullable());
		assertFalse(((PluginRequiredConstraint) constraints.get("url").getAppliedConstraint("required")).isRequired());
		assertFalse(constraints.get("user").isNullable());
		// retries is declared with scriptableUrl: true yet carries no such applied constraint.
		assertNull(constraints.get("retries").getAppliedConstraint("scriptableUrl"));
		assertEquals("User name", constraints.get("user").getMetaConstraintValue("label"));
		// shared is not kept as a meta constraint; the builder records it separately, as the next
		// test shows.
		assertNull(constraints.get("user").getMetaConstraintValue("shared"));
	}

	@Test
	public void sharedNameIsRecorded() {
		PluginConstrainedPropertyBuilder builder = new PluginConstrainedPropertyBuilder(Object.class);
		// Calls the builder the way a closure line user(shared: 'credentials') dispatches to it: a
		// dynamic method named after the property with a map argument.
		InvokerHelper.invokeMethod(builder, "user", Collections.singletonMap("shared", "credentials"));
		assertEquals("credentials", builder.getSharedConstraint("user"));
	}

	@Test
	public void constraintsThatCannotBeBuiltFailThePlugin() {
		// pollInterval must be Integer, so min 1.5 is rejected; for count no expected type is
		// known, and the message names null.
		assertPluginFails("class DoublePollPlugin { static constraints = { pollInterval(min: 1.5) } }",
				"(400): [The constraint for property pollInterval must be of type Integer, not Double]");
		assertPluginFails("class LongPlugin { static constraints = { count(type: Long) } }",
				"(400): [The constraint for property count must be of type null, not Long]");
	}

	private static void assertPluginFails(String source, String expectedMessage) {
		try {
			new DefaultMWSPluginClass(compile(source));
			fail(source);
		} catch (MWSException e) {
			assertEquals(expectedMessage, e.getMessage());
		}
	}

	/**
	 * Puts the value in a one-entry map under the property name so MapBindingResult can attach
	 * field errors to it. The messages bundle supplies default texts. The error count is asserted
	 * with the error list as the failure text, and the first field error is returned, or null when
	 * there is none.
	 */
	private static FieldError validate(ConstrainedProperty property, Object value, int expectedErrors) {
		Map<String, Object> config = new HashMap<String, Object>();
		config.put(property.getPropertyName(), value);
		MapBindingResult errors = new MapBindingResult(config, "config");
		ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
		messageSource.setBasename("messages");
		property.setMessageSource(messageSource);
		property.validate(config, value, errors);
		assertEquals(String.valueOf(errors.getAllErrors()), expectedErrors, errors.getErrorCount());
		return errors.getFieldError();
	}

	@Test
	public void requiredVetoesTheOtherConstraints() throws Exception {
		// A null user yields exactly one error, required; nullable: false adds no second error,
		// since required vetoes the rest.
		FieldError error = validate(constraints().get("user"), null, 1);
		assertEquals("required", error.getCode());
		assertEquals("Property [{0}] of class [{1}] is required", error.getDefaultMessage());
		// url has required: false, so null passes with no errors.
		validate(constraints().get("url"), null, 0);
	}

	@Test
	public void typeAndScriptableUrlConstraints() throws Exception {
		Map<String, ConstrainedProperty> constraints = constraints();
		assertEquals("typeMismatch", validate(constraints.get("enabled"), "yes", 1).getCode());
		validate(constraints.get("enabled"), Boolean.TRUE, 0);

		// exec and file schemes pass; a space in the host gives scriptableUrl.invalid, and an
		// unknown scheme also fails.
		validate(constraints.get("url"), "exec://localhost/opt/poll.sh", 0);
		validate(constraints.get("url"), "file:///opt/poll.sh", 0);
		assertEquals("scriptableUrl.invalid", validate(constraints.get("url"), "exec://local host/poll.sh", 1).getCode());
		validate(constraints.get("url"), "gopher://localhost/poll.sh", 1);
		// command has scriptableUrl: false, so the same malformed text is not checked.
		validate(constraints.get("command"), "exec://local host/poll.sh", 0);
	}

	@Test
	public void grailsConstraintsCompareWithThePropertyValue() throws Exception {
		Map<String, ConstrainedProperty> constraints = constraints();
		// Bounds are inclusive: 10 passes max 10 and 11 exceeds it, just as 1.5 meets min 1.5 and
		// 1.2 does not.
		validate(constraints.get("retries"), 10, 0);
		assertEquals("max.exceeded", validate(constraints.get("retries"), 11, 1).getCode());
		validate(constraints.get("ratio"), 1.5d, 0);
		assertEquals("min.notmet", validate(constraints.get("ratio"), 1.2d, 1).getCode());
		assertEquals("not.inList", validate(constraints.get("mode"), 4, 1).getCode());
	}

	@Test
	public void validatorClosureSeesTheRunningApplication() throws Exception {
		DefaultGrailsApplication application = new DefaultGrailsApplication();
		// getProperty creates the nested mws section on demand; the Suite stored in it is what the
		// validator's delegate exposes as suite.
		ConfigObject mwsConfig = (ConfigObject) application.getConfig().getProperty("mws");
		mwsConfig.put("suite", new Suite());
		StaticWebApplicationContext context = new StaticWebApplicationContext();
		context.getBeanFactory().registerSingleton("grailsApplication", application);
		context.getBeanFactory().registerSingleton("acceptedValues", Arrays.asList("good"));
		MockServletContext servletContext = new MockServletContext();
		ContextLoader contextLoader = new ContextLoader(context);
		// Registering the context with ContextLoader makes it the current web context the
		// validator can look beans up in.
		contextLoader.initWebApplicationContext(servletContext);
		try {
			ConstrainedProperty checked = constraints().get("checked");
			validate(checked, "good", 0);
			assertEquals("validator.invalid", validate(checked, "bad", 1).getCode());

			// Without a suite the closure returns 'wrong.delegate', which becomes the error code
			// even for an accepted value.
			mwsConfig.remove("suite");
			assertEquals("wrong.delegate", validate(checked, "good", 1).getCode());
		} finally {
			// Closed in finally so no later test sees this context as current.
			contextLoader.closeWebApplicationContext(servletContext);
		}
	}
}
