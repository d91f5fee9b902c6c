// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.xmlb.annotations;

import java.lang.annotation.*;

/** With surroundWithTag false, a bean or collection value is stored directly in the owner's element, without an option element around it. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Property {
  boolean surroundWithTag() default true;
}
