/*
 * Compiles small Groovy enums at runtime with EventDictionary applied, and checks that the
 * annotation makes each enum an IEventEnum. Each constant's packed code, names, origin and message
 * keys come from its arguments plus the enum's VALUE and NAME constants. A second test feeds
 * malformed declarations and expects compilation to fail with a matching message fragment. Every
 * snippet goes through compile, which prepends the shared imports so bare severity and escalation
 * names resolve.
 */
package com.vallenix.mws.events.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vallenix.mws.events.EscalationLevel;
import com.vallenix.mws.events.EventSeverity;

import groovy.lang.GroovyClassLoader;

import org.codehaus.groovy.control.CompilationFailedException;
import org.junit.Test;

public class EventDictionaryTest {

	private static final String IMPORTS = "import com.vallenix.mws.events.dictionary.EventDictionary\n" +
			"import static com.vallenix.mws.events.EventSeverity.*\n" +
			"import static com.vallenix.mws.events.EscalationLevel.*\n";

	/**
	 * A fresh loader per call, parented on the test's loader, so the annotation and the event
	 * types resolve from the test classpath.
	 */
	private static Class<?> compile(String source) {
		return new GroovyClassLoader(EventDictionaryTest.class.getClassLoader()).parseClass(IMPORTS + source);
	}

	@Test
	public void annotatedEnumGetsEventCodesAndNames() {
		// Constants take event name, severity and escalation level; VALUE 5 and NAME 'Sample' feed
		// the code and the type text.
		Class<?> events = compile("@EventDictionary\nenum SampleEvents {\n" +
				"  CREATED('created', INFO, USER),\n" +
				"  FAILED('failed', ERROR, ADMIN)\n" +
				"  static final int VALUE = 5\n" +
				"  static final String NAME = 'Sample'\n" +
				"}");
		// getEnumConstants returns declaration order, so index 0 is CREATED and 1 is FAILED.
		IEventEnum created = (IEventEnum) events.getEnumConstants()[0];
		IEventEnum failed = (IEventEnum) events.getEnumConstants()[1];

		// severity 1 << 28 | component 0x200 << 16 | escalation 0 << 14 | VALUE 5 << 7 | ordinal 0
		assertEquals(0x12000280, created.getCode());
		// severity 3 << 28 | 0x02000000 | escalation 2 << 14 | 5 << 7 | ordinal 1
		assertEquals(0x32008281, failed.getCode());
		assertEquals("0x32008281", failed.getFormattedCode());
		// toString joins NAME, the event name and the formatted code in parentheses.
		assertEquals("Sample failed (0x32008281)", failed.toString());
		assertEquals("Sample created", created.getType());
		assertEquals("created", created.getEventName());
		assertEquals(EventSeverity.ERROR, failed.getSeverity());
		assertEquals(EscalationLevel.ADMIN, failed.getEscalationLevel());
		// Origin is the fixed segment MWS, the enum's simple name and the constant name, separated
		// by slashes.
		assertEquals("MWS/SampleEvents/FAILED", failed.getOrigin());
		assertEquals("SampleEvents.CREATED.message", created.getMessageCode());
		assertEquals("SampleEvents.FAILED.comment", failed.getCommentCode());
	}

	@Test
	public void malformedDictionariesFailCompilation() {
		assertCompilationFails("@EventDictionary\nclass NotAnEnum {\n  static final int VALUE = 1\n  static final String NAME = 'N'\n}",
				"must be an enum");
		assertCompilationFails("@EventDictionary\ninterface AnInterface {}", "not allowed for interfaces");
		// VALUE must exist and be declared int; a String VALUE fails with the same message as a
		// missing one, and NAME below follows the same pattern.
		assertCompilationFails("@EventDictionary\nenum NoValue {\n  A('a', INFO, USER)\n  static final String NAME = 'N'\n}",
				"static final int 'VALUE'");
		assertCompilationFails("@EventDictionary\nenum TextValue {\n  A('a', INFO, USER)\n  static final String VALUE = '1'\n  static final String NAME = 'N'\n}",
				"static final int 'VALUE'");
		assertCompilationFails("@EventDictionary\nenum NoName {\n  A('a', INFO, USER)\n  static final int VALUE = 1\n}",
				"static final String 'NAME'");
		assertCompilationFails("@EventDictionary\nenum NumericName {\n  A('a', INFO, USER)\n  static final int VALUE = 1\n  static final int NAME = 2\n}",
				"static final String 'NAME'");
	}

	/**
	 * fail throws AssertionError, which the catch does not take, so a snippet that compiles still
	 * fails the test.
	 */
	private static void assertCompilationFails(String source, String expectedMessage) {
		try {
			compile(source);
			fail("compiled: " + source);
		} catch (CompilationFailedException e) {
			// The full compiler message is the assertion text, so a mismatch shows what was
			// actually reported.
			assertTrue(e.getMessage(), e.getMessage().contains(expectedMessage));
		}
	}
}
