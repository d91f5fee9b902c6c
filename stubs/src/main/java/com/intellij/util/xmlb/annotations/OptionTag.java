// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.xmlb.annotations;

import java.lang.annotation.*;

/** Stored as {@code <option name="..." value="..."/>} under the given name (the field name when empty). */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface OptionTag {
  String value() default "";

  String tag() default "option";

  String nameAttribute() default "name";

  String valueAttribute() default "value";
}
