/*
 * Rejects a null property value when the required parameter is true, and vetoes further validation
 * of that value when it does so.
 */
package com.vallenix.mws.plugins.constraints;

import org.codehaus.groovy.grails.validation.AbstractVetoingConstraint;
import org.springframework.validation.Errors;

/**
 * PluginRequiredConstraint validates that the property is not null
 *
 */
public class PluginRequiredConstraint extends AbstractVetoingConstraint {

    private boolean required;

    /**
     * @return The required status of the property
     */
    public boolean isRequired() {
        return this.required;
    }

    /**
     * @see AbstractVetoingConstraint#supports(java.lang.Class)
     */
    public boolean supports(Class type) {
        // Primitive properties can never hold null, so the check is only offered for reference
        // types.
        return type != null && !type.isPrimitive();
    }

    /**
     * @see AbstractVetoingConstraint#setParameter(java.lang.Object)
     */
    public void setParameter(Object constraintParameter) {
        // A null parameter also fails this instanceof test, so required must be given an explicit
        // true or false.
        if (!(constraintParameter instanceof Boolean)) {
            throw new IllegalArgumentException("Parameter for constraint [required] of property [" + this.constraintPropertyName + "] of class [" + this.constraintOwningClass + "] must be a boolean value");
        }
        this.required = (Boolean) constraintParameter;
        super.setParameter(constraintParameter);
    }

    /**
     * @see AbstractVetoingConstraint#getName()
     */
    public String getName() {
        return "required";
    }

    /**
     * @see AbstractVetoingConstraint#skipNullValues()
     */
    protected boolean skipNullValues() {
        // Returning false lets null values reach processValidateWithVetoing; otherwise they would
        // be skipped and this constraint could never fire.
        return false;
    }

    protected boolean processValidateWithVetoing(Object target, Object propertyValue, Errors errors) {

        if (propertyValue == null && required) {
            Object[] args = {constraintPropertyName, constraintOwningClass};
            super.rejectValue(target, errors, "default.required.message", "required", args);
            // True vetoes, so the remaining constraints are not run on the missing value.
            return true;
        }

        // Non-null values, or any value when required is false, pass without a veto.
        return false;
    }
}
