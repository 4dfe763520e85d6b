/*
 * Validates that a String property holds a URL whose scheme is one of http, https, ftp, exec or
 * file, with the host part checked against one or more regular expressions. setParameter must run
 * before validation, because it sets the on/off flag and builds the UrlValidator that
 * processValidate uses.
 */
package com.vallenix.mws.plugins.constraints;

import java.util.List;

import org.codehaus.groovy.grails.validation.AbstractConstraint;
import org.codehaus.groovy.grails.validation.routines.RegexValidator;
import org.codehaus.groovy.grails.validation.routines.UrlValidator;
import org.springframework.validation.Errors;

/**
 * PluginScriptableUrlConstraint validates that a property is a valid URL
 *
 */
public class PluginScriptableUrlConstraint extends AbstractConstraint {

    private static final String[] SUPPORTED_SCHEMES = { "http", "https", "ftp", "exec", "file" };

    /**
     * Host pattern used when the parameter is a Boolean: letters, digits, hyphens and dots,
     * anchored at the start.
     */
    private static final String DEFAULT_DOMAIN_REGEX = "^[\\p{Alnum}\\-\\.]*";

    private boolean url;

    private UrlValidator validator;

    /**
     * @see org.codehaus.groovy.grails.validation.AbstractConstraint#supports(java.lang.Class)
     */
    public boolean supports(Class type) {
        // Only String and its subtypes can carry this constraint.
        return type != null && String.class.isAssignableFrom(type);
    }

    /**
     * @see org.codehaus.groovy.grails.validation.AbstractConstraint#setParameter(java.lang.Object)
     */
    public void setParameter(Object constraintParameter) {
        RegexValidator domainValidator = null;

        // A Boolean switches the check on or off; false still builds a validator, but
        // processValidate returns before using it.
        if (constraintParameter instanceof Boolean) {
            this.url = (Boolean) constraintParameter;
            domainValidator = new RegexValidator(DEFAULT_DOMAIN_REGEX);
        } else if (constraintParameter instanceof String) {
            // A String is taken as a single host regex and implies the check is on.
            this.url = true;
            domainValidator = new RegexValidator((String) constraintParameter);
        } else if (constraintParameter instanceof List<?>) {
            // A List supplies several host regexes, and a host matching any one of them is
            // accepted.
            this.url = true;
            List<?> regexpList = (List<?>) constraintParameter;
            domainValidator = new RegexValidator(regexpList.toArray(new String[regexpList.size()]));
        } else {
            // Any other parameter type, including null, is rejected.
            throw new IllegalArgumentException("Parameter for constraint [scriptableUrl] of property [" + this.constraintPropertyName + "] of class [" + this.constraintOwningClass + "] must be a boolean, string, or list value");
        }

        // ALLOW_2_SLASHES lets the path contain "//" sequences, which the validator otherwise
        // rejects.
        this.validator = new UrlValidator(SUPPORTED_SCHEMES, domainValidator, UrlValidator.ALLOW_2_SLASHES);

        super.setParameter(constraintParameter);
    }

    /**
     * @see org.codehaus.groovy.grails.validation.AbstractConstraint#getName()
     */
    public String getName() {
        return "scriptableUrl";
    }

    protected void processValidate(Object target, Object propertyValue, Errors errors) {
        // A url: false parameter disables the check entirely.
        if (!url) {
            return;
        }

        // The value is validated through its string form, and a failure reports the property name,
        // owning class and offending value.
        if (!validator.isValid(propertyValue.toString())) {
            Object[] args = {constraintPropertyName, constraintOwningClass, propertyValue};
            super.rejectValue(target, errors, "default.invalid.scriptable.url.message", "scriptableUrl.invalid", args);
            return;
        }
    }
}
