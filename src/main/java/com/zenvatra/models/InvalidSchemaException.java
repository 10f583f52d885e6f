/*
 * Unchecked exception for an invalid schema model; propertyNotFound builds the message that names
 * the missing property and the type it was looked up in.
 */
package com.zenvatra.models;

/**
 * Thrown when the schema model is not valid.
 */
public class InvalidSchemaException extends RuntimeException {

    public InvalidSchemaException(String message) {
        super(message);
    }

    public static InvalidSchemaException propertyNotFound(String property, String type) {
        return new InvalidSchemaException(String.format("Property '%s' is not defined in type '%s'", property, type));
    }
}
