// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.xmlb.annotations;

import java.lang.annotation.*;

/** Stored in an attribute of the bean's element (the field name when the value is empty). */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Attribute {
  String value() default "";
}
