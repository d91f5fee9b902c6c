// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.xmlb.annotations;

import java.lang.annotation.*;

/**
 * How a collection is stored: inside a list (or set) element unless surroundWithTag is false; simple
 * elements as {@code <elementTag elementValueAttribute="..."/>}; beans as their own elements, of the
 * element type or of one of elementTypes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface AbstractCollection {
  boolean surroundWithTag() default true;

  String elementTag() default "option";

  String elementValueAttribute() default "value";

  Class[] elementTypes() default {};
}
