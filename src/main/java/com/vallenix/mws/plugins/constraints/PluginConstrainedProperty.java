package com.vallenix.mws.plugins.constraints;

import groovy.lang.Closure;

import java.util.Arrays;
import java.util.List;

import org.codehaus.groovy.grails.validation.AbstractConstraint;
import org.codehaus.groovy.grails.validation.ConstrainedProperty;
import org.codehaus.groovy.grails.validation.Constraint;
import org.codehaus.groovy.runtime.typehandling.DefaultTypeTransformation;
import org.springframework.validation.Errors;
import org.springframework.web.context.ContextLoader;

/**
 * A property of a plugin's configuration. Besides Grails' own constraints it knows the plugin
 * constraints required, type and scriptableUrl, without registering them for other Grails classes.
 */
public class PluginConstrainedProperty extends ConstrainedProperty {

	/**
	 * The type of a property with nothing to infer it from.
	 */
	public static final Class<?> DEFAULT_TYPE = String.class;

	public static final String REQUIRED_CONSTRAINT = "required";
	public static final String TYPE_CONSTRAINT = "type";
	public static final String SCRIPTABLE_URL_CONSTRAINT = "scriptableUrl";

	/**
	 * min and max are the plugin's own too: Grails' versions look the property up on the owning
	 * class, which has no such property for a plugin's configuration.
	 */
	private static final List<String> PLUGIN_CONSTRAINTS = Arrays.asList(REQUIRED_CONSTRAINT, TYPE_CONSTRAINT,
			SCRIPTABLE_URL_CONSTRAINT, MIN_CONSTRAINT, MAX_CONSTRAINT);

	public PluginConstrainedProperty(Class<?> owningClass, String propertyName, Class<?> propertyType) {
		super(owningClass, propertyName, propertyType);
	}

	/**
	 * @return true if the constraint is a plugin constraint or registered with Grails
	 */
	public static boolean hasRegisteredConstraint(String constraintName) {
		return PLUGIN_CONSTRAINTS.contains(constraintName) || ConstrainedProperty.hasRegisteredConstraint(constraintName);
	}

	public void setRequired(boolean required) {
		applyConstraint(REQUIRED_CONSTRAINT, required);
	}

	@Override
	public boolean supportsContraint(String constraintName) {
		if (PLUGIN_CONSTRAINTS.contains(constraintName)) {
			return newPluginConstraint(constraintName).supports(propertyType);
		}
		return super.supportsContraint(constraintName);
	}

	@Override
	public void applyConstraint(String constraintName, Object constrainingValue) {
		if (PLUGIN_CONSTRAINTS.contains(constraintName)) {
			if (constrainingValue == null) {
				appliedConstraints.remove(constraintName);
			} else {
				Constraint constraint = newPluginConstraint(constraintName);
				constraint.setParameter(constrainingValue);
				appliedConstraints.put(constraintName, constraint);
			}
		} else if (VALIDATOR_CONSTRAINT.equals(constraintName) && constrainingValue instanceof Closure) {
			super.applyConstraint(constraintName, new PluginValidatorClosure((Closure<?>) constrainingValue));
		} else {
			super.applyConstraint(constraintName, constrainingValue);
		}
	}

	private Constraint newPluginConstraint(String constraintName) {
		Constraint constraint;
		if (REQUIRED_CONSTRAINT.equals(constraintName)) {
			constraint = new PluginRequiredConstraint();
		} else if (TYPE_CONSTRAINT.equals(constraintName)) {
			constraint = new PluginTypeConstraint();
		} else if (SCRIPTABLE_URL_CONSTRAINT.equals(constraintName)) {
			constraint = new PluginScriptableUrlConstraint();
		} else {
			constraint = new BoundConstraint(constraintName);
		}
		constraint.setOwningClass(owningClass);
		constraint.setPropertyName(propertyName);
		return constraint;
	}

	/**
	 * The min or max constraint: the value is compared with the parameter as Groovy compares them,
	 * so that numbers of different types (10L and 10) compare by value.
	 */
	private static class BoundConstraint extends AbstractConstraint {

		private final String name;

		private BoundConstraint(String name) {
			this.name = name;
		}

		public boolean supports(Class type) {
			return type != null && Comparable.class.isAssignableFrom(type);
		}

		@Override
		public void setParameter(Object constraintParameter) {
			if (!(constraintParameter instanceof Comparable)) {
				throw new IllegalArgumentException("Parameter for constraint [" + name + "] of property [" +
						constraintPropertyName + "] of class [" + constraintOwningClass + "] must be comparable");
			}
			super.setParameter(constraintParameter);
		}

		public String getName() {
			return name;
		}

		protected void processValidate(Object target, Object propertyValue, Errors errors) {
			int comparison = DefaultTypeTransformation.compareTo(propertyValue, constraintParameter);
			boolean max = MAX_CONSTRAINT.equals(name);
			if (max ? comparison > 0 : comparison < 0) {
				Object[] args = {constraintPropertyName, constraintOwningClass, propertyValue, constraintParameter};
				rejectValue(target, errors, "default.invalid." + name + ".message",
						name + (max ? EXCEEDED_SUFFIX : NOTMET_SUFFIX), args);
			}
		}
	}

	/**
	 * Grails' ValidatorConstraint puts its own delegate on the closure that it is given each time it
	 * runs; this closure hands each call on to the plugin's validator with a PluginConstraintDelegate
	 * for the property and the running web application's context.
	 */
	private class PluginValidatorClosure extends Closure<Object> {

		private final Closure<?> validator;

		private PluginValidatorClosure(Closure<?> validator) {
			super(validator.getOwner(), validator.getThisObject());
			this.validator = validator;
			parameterTypes = validator.getParameterTypes();
			maximumNumberOfParameters = validator.getMaximumNumberOfParameters();
		}

		@Override
		public Object call(Object... args) {
			PluginConstraintDelegate delegate = new PluginConstraintDelegate();
			delegate.setPropertyName(propertyName);
			delegate.setApplicationContext(ContextLoader.getCurrentWebApplicationContext());
			Closure<?> closure = validator.rehydrate(delegate, validator.getOwner(), validator.getThisObject());
			closure.setResolveStrategy(DELEGATE_FIRST);
			return closure.call(args);
		}
	}
}
