// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.xmlb.annotations;

import java.lang.annotation.*;

/** On a class: the element name of its beans. On a field or property: stored in an element of that name. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD})
public @interface Tag {
  String value() default "";
}
