// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.xmlb.annotations;

import java.lang.annotation.*;

/** How a map is stored: inside a map element unless surroundWithTag is false, one entry element per key. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface MapAnnotation {
  boolean surroundWithTag() default true;

  String keyAttributeName() default "key";

  String valueAttributeName() default "value";

  String entryTagName() default "entry";

  boolean surroundKeyWithTag() default true;

  boolean surroundValueWithTag() default true;
}
