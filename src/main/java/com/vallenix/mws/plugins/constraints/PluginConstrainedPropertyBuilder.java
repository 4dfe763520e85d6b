/*
 * Collects plugin configuration constraints written in Groovy builder syntax, where each call such
 * as name(max: 5) becomes a node naming a property and its map of constraints. BuilderSupport
 * routes every call to createNode. A property's first call infers its Java type from the attribute
 * values and registers a new PluginConstrainedProperty in declaration order, and later calls for
 * the same name add constraints to that same instance. Each attribute is stored as a
 * shared-constraint name, applied as a supported constraint, warned about as an unsupported
 * registered constraint, or kept as a meta constraint. Failures surface as
 * MissingPropertyException, and results are read through getConstrainedProperties and
 * getSharedConstraint.
 */
package com.vallenix.mws.plugins.constraints;

import grails.util.GrailsUtil;

import groovy.lang.MissingMethodException;
import groovy.lang.MissingPropertyException;
import groovy.util.BuilderSupport;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.groovy.grails.validation.ConstrainedProperty;
import org.codehaus.groovy.grails.validation.Constraint;
import org.springframework.beans.InvalidPropertyException;

/**
 * PluginConstrainedPropertyBuilder is a builder of plugin constrained properties
 *
 */
public class PluginConstrainedPropertyBuilder extends BuilderSupport {

    private final static Log log = LogFactory.getLog(PluginConstrainedPropertyBuilder.class);

    /**
     * Attribute names whose values are used to infer a property's type; any other attribute leaves
     * the type at the default.
     */
    private final static List<String> INFERRED_VALUE_TYPES = Arrays.asList("max", "min", "minSize", "maxSize", "inList", "range", "notEqual", "type", "defaultValue", "widget");

    /**
     * These values are sizes, so the property is typed as a Collection rather than by the class of
     * the number.
     */
    private final static List<String> COLLECTION_VALUE_TYPES = Arrays.asList("minSize", "maxSize");

    /**
     * These hold a collection of allowed values, so the type comes from the collection's first
     * element.
     */
    private final static List<String> IN_COLLECTION_VALUE_TYPES = Arrays.asList("inList", "range");

    private Class<?> targetClass;

    /**
     * LinkedHashMap keeps properties in first-declaration order, matching the order numbers
     * assigned in createNode.
     */
    private Map<String, ConstrainedProperty> constrainedProperties = new LinkedHashMap<String, ConstrainedProperty>();

    /**
     * Maps a property name to the string form of its "shared" attribute.
     */
    private Map<String, String> sharedConstraints = new HashMap<String, String>();

    /**
     * Next order number, starting at 1 and incremented once per newly created property.
     */
    private int order = 1;

    private static final String SHARED_CONSTRAINT = "shared";

    public PluginConstrainedPropertyBuilder(Class<?> targetClass) {
        this.targetClass = targetClass;
    }

    /**
     * @param propertyName The name of the property to check the shared constraint for
     * @return The shared constraint name for the property
     */
    public String getSharedConstraint(String propertyName) {
        // Returns null for a property declared without a non-null shared attribute.
        return sharedConstraints.get(propertyName);
    }

    /**
     * @see groovy.util.BuilderSupport#createNode(java.lang.Object, java.util.Map)
     */
    protected Object createNode(Object name, Map attributes) {
        try {
            String property = (String) name;

            PluginConstrainedProperty cp;

            // A repeated call reuses the existing instance, so the type inferred on the first call
            // stays and the new attributes are applied on top.
            if (constrainedProperties.containsKey(property)) {
                cp = (PluginConstrainedProperty) constrainedProperties.get(property);
            } else {
                Class<?> propertyType = inferPropertyType(property, attributes);

                // Special case for pollInterval: only an Integer type is accepted
                if ("pollInterval".equals(property) && propertyType != Integer.class) {
                    // For example pollInterval(min: 1.5) fails here, since the BigDecimal literal
                    // infers Double rather than Integer.
                    throw new MissingPropertyException(property, propertyType);
                }
                cp = new PluginConstrainedProperty(targetClass, property, propertyType);

                // Post-increment: the first new property gets order 1, the next 2.
                cp.setOrder(order++);
                constrainedProperties.put(property, cp);
                // add a default required and nullable to constraint
                cp.setRequired(true);
                cp.setNullable(true);
            }

            for (Object o : attributes.keySet()) {
                String constraintName = (String) o;
                Object value = attributes.get(constraintName);
                // "shared" is never passed to the property as a constraint, and a null value is
                // ignored.
                if (SHARED_CONSTRAINT.equals(constraintName)) {
                    if (value != null) {
                        sharedConstraints.put(property, value.toString());
                    }
                } else if (cp.supportsContraint(constraintName)) {
                    cp.applyConstraint(constraintName, value);
                } else if (PluginConstrainedProperty.hasRegisteredConstraint(constraintName)) {
                    // The constraint is registered but not supported for this property, so it is
                    // dropped with only a warning.
                    GrailsUtil.warn("Property [" + cp.getPropertyName() + "] of plugin constraints " +
                            " doesn't support constraint [" + constraintName + "]." +
                            " This constraint will not be checked during validation.");
                } else {
                    // Unknown names are kept as meta constraints instead of causing a failure.
                    cp.addMetaConstraint(constraintName, value);
                }
            }
            return cp;
        } catch (InvalidPropertyException ipe) {
            throw new MissingPropertyException((String) name, PluginConstrainedProperty.DEFAULT_TYPE);
        } catch (MissingPropertyException e) {
            // Rethrown unchanged so the class carried by the pollInterval check or by
            // inferPropertyType is kept.
            throw e;
        } catch (Throwable t) {
            // Any other failure, such as an invalid non-Class type value or an empty inList
            // collection, is reported with the default type.
            throw new MissingPropertyException((String) name, PluginConstrainedProperty.DEFAULT_TYPE);
        }
    }

    protected Object createNode(Object name, Map attributes, Object value) {
        // A call with a single non-map value, as in name(5), is always rejected, so constraints
        // must be passed as named attributes.
        throw new MissingMethodException((String) name, null, new Object[]{attributes, value});
    }

    /**
     * Properties are kept flat in constrainedProperties, so no parent links are recorded.
     */
    protected void setParent(Object parent, Object child) {
        // do nothing.
    }

    protected Object createNode(Object name) {
        // A bare call such as name() declares a property with the default type and only the
        // default required and nullable settings.
        return createNode(name, Collections.EMPTY_MAP);
    }

    protected Object createNode(Object name, Object value) {
        // Delegates to the three-argument form, which always throws.
        return createNode(name, Collections.EMPTY_MAP, value);
    }

    public Map<String, ConstrainedProperty> getConstrainedProperties() {
        // Returns the field itself, so changes made through the returned map affect this builder.
        return constrainedProperties;
    }

    /**
     * Later attributes overwrite an earlier inferred type, except "type", which is validated and
     * ends the search. For example (min: 1L, max: 10L) yields Long, narrowed to Integer, and (min:
     * 0.5) yields BigDecimal, narrowed to Double.
     */
    private Class<?> inferPropertyType(String propertyName, Map attributes) {
        Class<?> propertyType = PluginConstrainedProperty.DEFAULT_TYPE;
        for (Object k : attributes.keySet()) {
            // A null value carries no type information.
            if (attributes.get(k) == null) {
                continue;
            }
            String key = (String) k;
            if (!INFERRED_VALUE_TYPES.contains(key)) {
                continue;
            }

            if ("type".equals(key)) {
                // A separate PluginTypeConstraint checks that the value is a supported Class
                // before it becomes the property's type.
                Constraint typeConstraint = new PluginTypeConstraint();
                try {
                    typeConstraint.setOwningClass(targetClass);
                    typeConstraint.setPropertyName(propertyName);
                    typeConstraint.setParameter(attributes.get(k));
                } catch (IllegalArgumentException e) {
                    // An unsupported Class is reported as a missing property of that class; any
                    // other invalid value propagates and createNode reports it with the default
                    // type.
                    if (attributes.get(k) instanceof Class) {
                        throw new MissingPropertyException(propertyName, (Class<?>) attributes.get(k));
                    } else {
                        throw e;
                    }
                }
                propertyType = (Class<?>) attributes.get(k);
                break;
            }

            Object o = attributes.get(k);

            if (IN_COLLECTION_VALUE_TYPES.contains(key)) {
                // Only the first element is examined, so inList: [1, "a"] infers Integer.
                o = ((Collection<?>) o).iterator().next();
            }

            if (COLLECTION_VALUE_TYPES.contains(key)) {
                propertyType = Collection.class;
            } else if (o != null && o.getClass() != PluginConstrainedProperty.DEFAULT_TYPE) {
                propertyType = o.getClass();
            }
        }

        // Narrows numeric classes to Double and Integer, the only numeric types
        // PluginTypeConstraint accepts.
        if (propertyType == BigDecimal.class || propertyType == Float.class) {
            propertyType = Double.class;
        }
        if (propertyType == BigInteger.class || propertyType == Long.class) {
            propertyType = Integer.class;
        }
        return propertyType;
    }
}
