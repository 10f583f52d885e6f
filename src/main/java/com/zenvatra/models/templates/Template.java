package com.zenvatra.models.templates;

/**
 * A template for the type property or the name of a shape; the shape only holds it.
 */
public class Template {
}
