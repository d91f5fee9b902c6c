// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.components;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface State {
  String name();

  Storage[] storages() default {};

  RoamingType roamingType() default RoamingType.DEFAULT;

  boolean reloadable() default true;
}
