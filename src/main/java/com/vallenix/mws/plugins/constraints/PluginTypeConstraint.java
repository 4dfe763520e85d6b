/*
 * Restricts a property's declared type to String, Date, Double, Integer or Boolean and, during
 * validation, rejects values whose class is not assignable to that type. The builder also uses it
 * at declaration time to validate a type attribute before that Class becomes the property's type.
 */
package com.vallenix.mws.plugins.constraints;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.codehaus.groovy.grails.validation.AbstractConstraint;
import org.springframework.validation.Errors;

/**
 * PluginTypeConstraint validates that a property matches a certain java type
 *
 */
public class PluginTypeConstraint extends AbstractConstraint {

    /**
     * Used both as the error code and as the default message code.
     */
    private static final String TYPE_MISMATCH_SUFFIX = "typeMismatch";

    /**
     * The only valid types for inputs into the builder
     */
    private static final List SUPPORTED_TYPES = Arrays.asList(new Class[] { String.class, Date.class, Double.class,
        Integer.class, Boolean.class });

    /**
     * Null until setParameter succeeds, and processValidate skips the check while it is null.
     */
    private Class<?> type;

    public Class getType() {
        return type;
    }

    /**
     * @see org.codehaus.groovy.grails.validation.AbstractConstraint#supports(java.lang.Class)
     */
    public boolean supports(Class type) {
        // Any property type is accepted, since the parameter itself limits the allowed types.
        return true;
    }

    /**
     * @see org.codehaus.groovy.grails.validation.AbstractConstraint#setParameter(java.lang.Object)
     */
    public void setParameter(Object constraintParameter) {
        // Checks run in order: null, not a Class, then not supported; for example Long.class
        // passes the first two and fails the third with a message listing the supported types.
        if (constraintParameter == null) {
            throw new IllegalArgumentException("Parameter for constraint [type] of property [" + this.constraintPropertyName + "] of class [" + this.constraintOwningClass + "] cannot be null");
        }

        if (!(constraintParameter instanceof Class)) {
            throw new IllegalArgumentException("Parameter for constraint [type] of property [" + this.constraintPropertyName + "] of class [" + this.constraintOwningClass + "] must be a valid class reference");
        }
        if (!SUPPORTED_TYPES.contains(constraintParameter)) {
            throw new IllegalArgumentException("Parameter for constraint [type] of property [" + this.constraintPropertyName + "] of class [" + this.constraintOwningClass + "] must not be " + constraintParameter + ".  Supported types are " + SUPPORTED_TYPES + ".");
        }
        // Stored only after all three checks pass.
        type = (Class<?>) constraintParameter;

        super.setParameter(constraintParameter);
    }

    /**
     * @see org.codehaus.groovy.grails.validation.AbstractConstraint#getName()
     */
    public String getName() {
        return "type";
    }

    /**
     * @see org.codehaus.groovy.grails.validation.AbstractConstraint#processValidate(java.lang.Object, java.lang.Object, org.springframework.validation.Errors)
     */
    protected void processValidate(Object target, Object propertyValue, Errors errors) {
        // Null values pass, and so do subclasses, for example a java.sql.Timestamp value under
        // type Date.
        if (type != null && propertyValue != null && !type.isAssignableFrom(propertyValue.getClass())) {
            // The expected type follows the property name, owning class and value as the fourth
            // message argument.
            Object[] args = {constraintPropertyName, constraintOwningClass, propertyValue, type};
            super.rejectValue(target, errors, TYPE_MISMATCH_SUFFIX, TYPE_MISMATCH_SUFFIX, args);
        }
    }
}
