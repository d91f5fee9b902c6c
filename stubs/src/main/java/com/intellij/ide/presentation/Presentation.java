// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.presentation;

import java.lang.annotation.*;

/** Names the provider of a class's icon, name and type name (and the fixed values when there is none). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface Presentation {
  String icon() default "";

  String typeName() default "";

  Class<? extends PresentationProvider> provider() default PresentationProvider.class;
}
