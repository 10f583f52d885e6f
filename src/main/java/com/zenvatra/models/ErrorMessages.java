/*
 * Looks up a message by key in the error-messages resource bundle, loaded once when the class is
 * first used, and fills its MessageFormat placeholders from the arguments.
 */
package com.zenvatra.models;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The schema error messages, read from {@code error-messages.properties}.
 */
public final class ErrorMessages {
    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("com.zenvatra.models.error-messages");

    private ErrorMessages() {
    }

    public static String get(String key, Object... args) {
        return MessageFormat.format(MESSAGES.getString(key), args);
    }
}
