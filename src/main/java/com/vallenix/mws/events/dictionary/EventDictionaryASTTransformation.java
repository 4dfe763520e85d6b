/*
 * Rewrites each enum annotated with @EventDictionary into a catalogue of events during Groovy's
 * canonicalization phase. visit receives the annotation and its target and rejects interfaces and
 * non-enums. It checks that the enum declares static VALUE and NAME properties, then adds three
 * private fields with getters and a private three-argument constructor. It also adds methods that
 * build a numeric code, a hex string, a display string, an origin path and message lookup keys,
 * and finally declares IEventEnum. Several generated bodies call one another by name (toString
 * uses getType and getFormattedCode, and getFormattedCode uses getCode), so the name constants
 * must stay in step with IEventEnum.
 */
package com.vallenix.mws.events.dictionary;

import com.vallenix.mws.events.EscalationLevel;
import com.vallenix.mws.events.EventSeverity;

import java.lang.reflect.Modifier;

import org.apache.maven.artifact.ant.shaded.StringUtils;
import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.AnnotatedNode;
import org.codehaus.groovy.ast.AnnotationNode;
import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.ConstructorNode;
import org.codehaus.groovy.ast.FieldNode;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.ast.PropertyNode;
import org.codehaus.groovy.ast.expr.ArgumentListExpression;
import org.codehaus.groovy.ast.expr.BinaryExpression;
import org.codehaus.groovy.ast.expr.ClassExpression;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.PropertyExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.BlockStatement;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;
import org.codehaus.groovy.ast.stmt.ReturnStatement;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.syntax.Token;
import org.codehaus.groovy.syntax.Types;
import org.codehaus.groovy.transform.ASTTransformation;
import org.codehaus.groovy.transform.GroovyASTTransformation;

/**
 * AST transformation which adds an {@link IEventEnum} interface to those classes to which the
 * <code>@</code>{@link EventDictionary} annotation is applied.
 * <p>
 * The specific methods declared by the interface are added to the class through this transformation.
 * </p>
 */
@GroovyASTTransformation(phase = CompilePhase.CANONICALIZATION)
public class EventDictionaryASTTransformation implements ASTTransformation {

	private static final ClassNode MY_TYPE = new ClassNode(EventDictionary.class);

	private static final String MY_TYPE_NAME = "@" + MY_TYPE.getNameWithoutPackage();

	/**
	 * Names of generated methods; the same strings serve both as method declarations and as call
	 * targets inside other generated bodies, and they must match IEventEnum's signatures for the
	 * added interface to be satisfied.
	 */
	private static final String GET_CODE_METHOD_NAME = "getCode";
	/**
	 * toString is generated as getType() + " (" + getFormattedCode() + ")", so a type of "Auth
	 * Login failed" with code 0x22004083 prints as "Auth Login failed (0x22004083)".
	 */
	private static final String GET_TYPE_METHOD_NAME = "getType";
	private static final String GET_ORIGIN_METHOD_NAME = "getOrigin";

	private static final String GET_MESSAGE_CODE_METHOD_NAME = "getMessageCode";
	private static final String GET_COMMENT_CODE_METHOD_NAME = "getCommentCode";
	private static final String GET_FORMATTED_CODE_METHOD_NAME = "getFormattedCode";

	/**
	 * getOrigin builds this name, "/", the enum's simple name, "/" and the constant name, e.g.
	 * "MWS/AuthEvents/LOGIN_FAILED".
	 */
	public static final String MWS_ORIGIN_NAME = "MWS";

	public static final String ORIGIN_SEPARATOR = "/";

	/**
	 * Separator between the enum's simple name, the constant name and the suffix in the keys
	 * returned by getMessageCode and getCommentCode.
	 */
	private static final String MESSAGE_SEPARATOR = ".";

	private static final String MESSAGE_CODE_SUFFIX = MESSAGE_SEPARATOR + "message";

	private static final String COMMENT_CODE_SUFFIX = MESSAGE_SEPARATOR + "comment";

	/**
	 * Names of the three generated fields; each also becomes a constructor parameter name and,
	 * capitalised, the suffix of its getter, so "severity" yields getSeverity.
	 */
	private static final String SEVERITY_FIELD_NAME = "severity";

	/**
	 * Declared type of the severity field and parameter; getCode reads its code property and
	 * shifts it by SEVERITY_BIT_OFFSET.
	 */
	private static final ClassNode SEVERITY_TYPE = new ClassNode(EventSeverity.class);

	private static final String E_LEVEL_FIELD_NAME = "escalationLevel";

	/**
	 * getCode reads this type's code property and shifts it by ESCALATION_LEVEL_BIT_OFFSET.
	 */
	private static final ClassNode E_LEVEL_TYPE = new ClassNode(EscalationLevel.class);

	private static final String EVENT_NAME_FIELD_NAME = "eventName";

	private static final ClassNode EVENT_NAME_TYPE = ClassHelper.STRING_TYPE;

	/**
	 * Names of the static properties that every annotated enum must declare. VALUE feeds the
	 * category bits of getCode. getType returns NAME, a space and eventName, so NAME "Auth" with
	 * event name "Login failed" gives "Auth Login failed".
	 */
	public static final String CATEGORY_VALUE_PROPERTY_NAME = "VALUE";

	public static final String CATEGORY_NAME_PROPERTY_NAME = "NAME";

	/**
	 * Shared empty arrays for generated members that take no parameters and declare no exceptions.
	 */
	public static final ClassNode[] EMPTY_CLASS_ARRAY = new ClassNode[0];

	public static final Parameter[] ZERO_PARAMETERS = new Parameter[0];

	/**
	 * Operator tokens for synthesized expressions; the -1 line and column mark that they have no
	 * source position.
	 */
	public static final Token ASSIGNMENT_OPERATOR = Token.newSymbol(Types.ASSIGN, -1, -1);
	public static final Token BITWISE_OR_OPERATOR = Token.newSymbol(Types.BITWISE_OR, -1, -1);
	public static final Token LEFT_SHIFT_OPERATOR =	Token.newSymbol(Types.LEFT_SHIFT, -1, -1);
	public static final Token PLUS_OPERATOR = Token.newSymbol(Types.PLUS, -1, -1);

	/**
	 * Allows for AST transformations on the syntax tree.
	 *
	 * @param nodes
	 * @param sourceUnit
	 */
	@Override
	public void visit(ASTNode[] nodes, SourceUnit sourceUnit) {
		// The compiler passes the annotation first and the annotated node second; any other shape
		// is reported as an internal error rather than skipped.
		if (!(nodes[0] instanceof AnnotationNode) || !(nodes[1] instanceof AnnotatedNode)) {
			throw new RuntimeException("Internal error: wrong types: " + nodes[0].getClass() + " / " + nodes[1].getClass());
		}
		AnnotatedNode parent = (AnnotatedNode) nodes[1];
		AnnotationNode annotation = (AnnotationNode) nodes[0];
		// Only an @EventDictionary annotation on a class is processed; any other pairing returns
		// without changes.
		if (MY_TYPE.equals(annotation.getClassNode()) && (parent instanceof ClassNode)) {
			ClassNode classNode = (ClassNode) parent;

			if (classNode.isInterface()) {
				// Interfaces are rejected before validateEnum, so they get this specific message
				// instead of the generic not-an-enum error.
				throw new RuntimeException("Error processing interface '" + classNode.getName() + "'. " + MY_TYPE_NAME + " not allowed for interfaces.");
			}

			// Validation runs before anything is added, so an enum lacking VALUE or NAME fails
			// compilation without half-generated members. The interface is declared last, after
			// the methods it requires have been added.
			validateEnum(classNode);
			addFieldsAndConstructor(classNode);
			addCodeMethods(classNode);
			addToStringMethod(classNode);
			addTypeMethod(classNode);
			addOriginMethod(classNode);
			addMessageCodeMethods(classNode);
			addInterface(classNode);
		}
	}

	/**
	 * Checks that the class which is being processed is an enum, and that it conforms to the expected constraints.
	 *
	 * @param classNode
	 */
	private void validateEnum(final ClassNode classNode) {
		// Verify expected enum structure
		if (!classNode.isEnum()) {
			throw new RuntimeException("The event dictionary class " + classNode.getName() + " must be an enum");
		}
		// A Groovy property is a field declared without an access modifier, such as static final
		// int VALUE = 3; giving it an explicit private or public modifier makes it a plain field,
		// and this check then fails.
		if (!classNode.hasProperty(CATEGORY_VALUE_PROPERTY_NAME)) {
			throw new RuntimeException("The event dictionary class " + classNode.getName() + " must have a static final int '" +
					CATEGORY_VALUE_PROPERTY_NAME + "' property with a unique value");
		}
		PropertyNode categoryValue = classNode.getProperty(CATEGORY_VALUE_PROPERTY_NAME);
		// Only staticness and a numeric type are checked here; finality and uniqueness of the
		// value are not verified by this code.
		if (!(categoryValue.isStatic() && ClassHelper.isNumberType(categoryValue.getType()))) {
			throw new RuntimeException("The event dictionary class " + classNode.getName() + " must have a static final int '" +
					CATEGORY_VALUE_PROPERTY_NAME + "' property with a unique value");
		}
		if (!classNode.hasProperty(CATEGORY_NAME_PROPERTY_NAME)) {
			throw new RuntimeException("The event dictionary class " + classNode.getName() + " must have a static final String '" +
					CATEGORY_NAME_PROPERTY_NAME + "' property with a unique value");
		}
		PropertyNode categoryName = classNode.getProperty(CATEGORY_NAME_PROPERTY_NAME);
		// The type is compared by its fully qualified name against java.lang.String, so NAME must
		// be declared as String.
		if (!(categoryName.isStatic() && (categoryName.getType().getName().equals(ClassHelper.STRING_TYPE.getName())))) {
			throw new RuntimeException("The event dictionary class " + classNode.getName() + " must have a static final String '" +
					CATEGORY_NAME_PROPERTY_NAME + "' property with a unique value");
		}
	}

	/**
	 * Creates fields and a constructor which populates these fields when an instance of this class is created.
	 *
	 * @param classNode
	 */
	private void addFieldsAndConstructor(final ClassNode classNode) {
		// Define the event name field
		final FieldNode eventNameField = classNode.addField(EVENT_NAME_FIELD_NAME, Modifier.PRIVATE, EVENT_NAME_TYPE, null);
		// Produces getEventName, which returns the field through a simple variable reference; the
		// two getters below follow the same pattern for getSeverity and getEscalationLevel,
		// matching IEventEnum.
		classNode.addMethod("get" + StringUtils.capitalise(EVENT_NAME_FIELD_NAME),
				Modifier.PUBLIC, EVENT_NAME_TYPE, ZERO_PARAMETERS, EMPTY_CLASS_ARRAY,
				new ReturnStatement(new VariableExpression(EVENT_NAME_FIELD_NAME)));

		// Define the severity field
		final FieldNode severityField = classNode.addField(SEVERITY_FIELD_NAME, Modifier.PRIVATE, SEVERITY_TYPE, null);
		classNode.addMethod("get" + StringUtils.capitalise(SEVERITY_FIELD_NAME),
				Modifier.PUBLIC, SEVERITY_TYPE, ZERO_PARAMETERS, EMPTY_CLASS_ARRAY,
				new ReturnStatement(new VariableExpression(SEVERITY_FIELD_NAME)));

		// Define the escalation level field
		final FieldNode escalationLevelField = classNode.addField(E_LEVEL_FIELD_NAME, Modifier.PRIVATE, E_LEVEL_TYPE, null);
		classNode.addMethod("get" + StringUtils.capitalise(E_LEVEL_FIELD_NAME),
				Modifier.PUBLIC, E_LEVEL_TYPE, ZERO_PARAMETERS, EMPTY_CLASS_ARRAY,
				new ReturnStatement(new VariableExpression(E_LEVEL_FIELD_NAME)));


		// Add constructor
		String eventNameFieldName = eventNameField.getName();
		String severityFieldName = severityField.getName();
		String escalationLevelFieldName = escalationLevelField.getName();
		BlockStatement constructorStatements = new BlockStatement();
		// Each statement assigns this.<field> from the constructor parameter of the same name, for
		// eventName, severity and escalationLevel in that order.
		constructorStatements.addStatement(new ExpressionStatement(new BinaryExpression(
				new PropertyExpression(VariableExpression.THIS_EXPRESSION, eventNameFieldName), ASSIGNMENT_OPERATOR,
				new VariableExpression(eventNameFieldName))));
		constructorStatements.addStatement(new ExpressionStatement(new BinaryExpression(
				new PropertyExpression(VariableExpression.THIS_EXPRESSION, severityFieldName), ASSIGNMENT_OPERATOR,
				new VariableExpression(severityFieldName))));
		constructorStatements.addStatement(new ExpressionStatement(new BinaryExpression(
				new PropertyExpression(VariableExpression.THIS_EXPRESSION, escalationLevelFieldName), ASSIGNMENT_OPERATOR,
				new VariableExpression(escalationLevelFieldName))));
		// Private, as enum constructors are; its parameter order (event name, severity, escalation
		// level) is the argument order enum constants use with it, e.g. LOGIN_FAILED("Login
		// failed", severity, level).
		ConstructorNode constructorNode = classNode.addConstructor(Modifier.PRIVATE, new Parameter[]{
				new Parameter(EVENT_NAME_TYPE, eventNameFieldName),
				new Parameter(SEVERITY_TYPE, severityFieldName),
				new Parameter(E_LEVEL_TYPE, escalationLevelFieldName)},
				EMPTY_CLASS_ARRAY, constructorStatements);
		// The block was built before the constructor node existed, so it receives the
		// constructor's variable scope afterwards; this lets the parameter references in the
		// assignments resolve to the parameters.
		constructorStatements.setVariableScope(constructorNode.getVariableScope());
	}

	/**
	 * Creates {@link IEventEnum#getCode()} methods and any associated code which is needed to support processing of these methods.
	 *
	 * @param classNode
	 */
	private void addCodeMethods(final ClassNode classNode) {
		// Define the getCode() method
		// Bit shift the code values which have been defined by the event code classes/categories
		final ReturnStatement returnStatement = new ReturnStatement(
			new BinaryExpression(
					new BinaryExpression(
							new PropertyExpression(VariableExpression.THIS_EXPRESSION, CATEGORY_VALUE_PROPERTY_NAME),
							LEFT_SHIFT_OPERATOR,
							new PropertyExpression(new ClassExpression(new ClassNode(EventDictionary.class)), "CATEGORY_BIT_OFFSET")
					),
					BITWISE_OR_OPERATOR,
					new BinaryExpression(
							new BinaryExpression(
									new PropertyExpression(new VariableExpression(SEVERITY_FIELD_NAME), "code"),
									LEFT_SHIFT_OPERATOR,
									new PropertyExpression(new ClassExpression(new ClassNode(EventDictionary.class)), "SEVERITY_BIT_OFFSET")
							),
							BITWISE_OR_OPERATOR,
									new BinaryExpression(
											new BinaryExpression(
													new PropertyExpression(new ClassExpression(new ClassNode(EventDictionary.class)), "COMPONENT_CODE"),
													LEFT_SHIFT_OPERATOR,
													new PropertyExpression(new ClassExpression(new ClassNode(EventDictionary.class)), "COMPONENT_BIT_OFFSET")
											),
											BITWISE_OR_OPERATOR,
									new BinaryExpression(
											new BinaryExpression(
													new PropertyExpression(new VariableExpression(E_LEVEL_FIELD_NAME), "code"),
													LEFT_SHIFT_OPERATOR,
													new PropertyExpression(new ClassExpression(new ClassNode(EventDictionary.class)), "ESCALATION_LEVEL_BIT_OFFSET")
											),
											BITWISE_OR_OPERATOR,
											new MethodCallExpression(VariableExpression.THIS_EXPRESSION, "ordinal", MethodCallExpression.NO_ARGUMENTS)
									)
							)
					)
			)
		);
		// getCode ORs five parts: VALUE << 7, severity.code << 28, COMPONENT_CODE (512) << 16,
		// escalationLevel.code << 14, and ordinal(). With VALUE 1, severity code 2, escalation
		// code 1 and ordinal 3, this gives 0x80 | 0x20000000 | 0x02000000 | 0x4000 | 3 =
		// 0x22004083. The ordinal occupies the low seven bits, so an ordinal of 128 or more
		// overlaps the category bits.
		classNode.addMethod(GET_CODE_METHOD_NAME, Modifier.PUBLIC, ClassHelper.int_TYPE, ZERO_PARAMETERS, EMPTY_CLASS_ARRAY, returnStatement);

		// Define the getFormattedCode() method
		final ArgumentListExpression formatArgs = new ArgumentListExpression();
		// CODE_STRING_FORMAT pads to eight hex digits, so a code of 5 prints as "0x00000005".
		formatArgs.addExpression(new ConstantExpression(EventDictionary.CODE_STRING_FORMAT));
		formatArgs.addExpression(new MethodCallExpression(VariableExpression.THIS_EXPRESSION, GET_CODE_METHOD_NAME, MethodCallExpression.NO_ARGUMENTS));
		// getFormattedCode calls getCode at run time instead of repeating its expression, so the
		// two always agree.
		classNode.addMethod(GET_FORMATTED_CODE_METHOD_NAME, Modifier.PUBLIC, ClassHelper.STRING_TYPE, ZERO_PARAMETERS, EMPTY_CLASS_ARRAY,
				new ReturnStatement(
						new MethodCallExpression(new ClassExpression(ClassHelper.STRING_TYPE), "format", formatArgs)
				)
		);
	}

	/**
	 * Adds a custom implementation of the {@link Object#toString()} method to the class which is being processed.
	 *
	 * @param classNode
	 */
	private void addToStringMethod(final ClassNode classNode) {
		// Define the toString() method
		classNode.addMethod("toString", Modifier.PUBLIC, ClassHelper.STRING_TYPE, ZERO_PARAMETERS, EMPTY_CLASS_ARRAY,
				new ReturnStatement(
					new BinaryExpression(
						new MethodCallExpression(VariableExpression.THIS_EXPRESSION, GET_TYPE_METHOD_NAME, MethodCallExpression.NO_ARGUMENTS),
						PLUS_OPERATOR,
						new BinaryExpression(
							new ConstantExpression(" ("),
							PLUS_OPERATOR,
							new BinaryExpression(
								new MethodCallExpression(VariableExpression.THIS_EXPRESSION, GET_FORMATTED_CODE_METHOD_NAME, MethodCallExpression.NO_ARGUMENTS),
								PLUS_OPERATOR,
								new ConstantExpression(")")
							)
						)
					)
				)
		);
	}

	/**
	 * Adds custom implementation of a {@link #GET_TYPE_METHOD_NAME} method to the class which is being processed.
	 *
	 * @param classNode
	 */
	private void addTypeMethod(final ClassNode classNode) {
		// Define the getType() method
		classNode.addMethod(GET_TYPE_METHOD_NAME, Modifier.PUBLIC, ClassHelper.STRING_TYPE, ZERO_PARAMETERS, EMPTY_CLASS_ARRAY,
				new ReturnStatement(
					new BinaryExpression(
						new PropertyExpression(VariableExpression.THIS_EXPRESSION, CATEGORY_NAME_PROPERTY_NAME),
						PLUS_OPERATOR,
						new BinaryExpression(
							new ConstantExpression(" "),
							PLUS_OPERATOR,
							new PropertyExpression(VariableExpression.THIS_EXPRESSION, EVENT_NAME_FIELD_NAME)
						)
					)
				)
		);
	}

	/**
	 * Adds custom implementation of a {@link #GET_ORIGIN_METHOD_NAME} method to the class which is being processed.
	 *
	 * @param classNode
	 */
	private void addOriginMethod(final ClassNode classNode) {
		// Define the getOrigin() method which will result in an MWS/<EventDictionary>/eventFieldName lookup coordinate
		classNode.addMethod(GET_ORIGIN_METHOD_NAME, Modifier.PUBLIC, ClassHelper.STRING_TYPE, ZERO_PARAMETERS, EMPTY_CLASS_ARRAY,
				new ReturnStatement(
					new BinaryExpression(
						new ConstantExpression(EventDictionaryASTTransformation.MWS_ORIGIN_NAME),
						PLUS_OPERATOR,
						new BinaryExpression(
							new ConstantExpression(EventDictionaryASTTransformation.ORIGIN_SEPARATOR),
							PLUS_OPERATOR,
							new BinaryExpression(
								new MethodCallExpression(
									new MethodCallExpression(VariableExpression.THIS_EXPRESSION, "getClass", MethodCallExpression.NO_ARGUMENTS),
									"getSimpleName", MethodCallExpression.NO_ARGUMENTS),
								PLUS_OPERATOR,
								new BinaryExpression(
									new ConstantExpression(EventDictionaryASTTransformation.ORIGIN_SEPARATOR),
									PLUS_OPERATOR,
									new MethodCallExpression(VariableExpression.THIS_EXPRESSION, "name", MethodCallExpression.NO_ARGUMENTS)
								)
							)
						)
					)
				)
		);
	}

	/**
	 * Adds custom implementation of a {@link #GET_MESSAGE_CODE_METHOD_NAME} method to the class which is being processed.
	 *
	 * @param classNode
	 */
	private void addMessageCodeMethods(final ClassNode classNode) {
		// Define the getMessageCode() method which will result in an EventDictionary.eventFieldName.message lookup code
		final BinaryExpression getMessagePrefixExpression =
			new BinaryExpression(
				new MethodCallExpression(
					new MethodCallExpression(VariableExpression.THIS_EXPRESSION, "getClass", MethodCallExpression.NO_ARGUMENTS),
						"getSimpleName", MethodCallExpression.NO_ARGUMENTS),
					PLUS_OPERATOR,
					new BinaryExpression(
						new ConstantExpression(EventDictionaryASTTransformation.MESSAGE_SEPARATOR),
							PLUS_OPERATOR,
							new MethodCallExpression(VariableExpression.THIS_EXPRESSION, "name", MethodCallExpression.NO_ARGUMENTS)
					)
				);
		// getMessageCode appends ".message" to the shared prefix of enum simple name, "." and
		// constant name, so constant LOGIN_FAILED of enum AuthEvents yields
		// "AuthEvents.LOGIN_FAILED.message"; getCommentCode below reuses the same prefix
		// expression with ".comment".
		classNode.addMethod(GET_MESSAGE_CODE_METHOD_NAME, Modifier.PUBLIC, ClassHelper.STRING_TYPE, ZERO_PARAMETERS, EMPTY_CLASS_ARRAY,
				new ReturnStatement(
					new BinaryExpression(
						getMessagePrefixExpression,
						PLUS_OPERATOR,
						new ConstantExpression(EventDictionaryASTTransformation.MESSAGE_CODE_SUFFIX)
					)
				)
		);

		// Define the getCommentCode() method which will result in an EventDictionary.eventFieldName.comment lookup code
		classNode.addMethod(GET_COMMENT_CODE_METHOD_NAME, Modifier.PUBLIC, ClassHelper.STRING_TYPE, ZERO_PARAMETERS, EMPTY_CLASS_ARRAY,
				new ReturnStatement(
						new BinaryExpression(
								getMessagePrefixExpression,
								PLUS_OPERATOR,
								new ConstantExpression(EventDictionaryASTTransformation.COMMENT_CODE_SUFFIX)
						)
				)
		);
	}

	/**
	 * Indicates that the class which is being processed implements the {@link IEventEnum} interface.
	 *
	 * @param classNode
	 */
	private void addInterface(final ClassNode classNode) {
		// Add the interface implementation
		classNode.addInterface(new ClassNode(IEventEnum.class));
	}

}
