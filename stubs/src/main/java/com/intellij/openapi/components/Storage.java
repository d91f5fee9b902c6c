// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.components;

import java.lang.annotation.*;

/**
 * Where a state is stored: a file path with macros ($PROJECT_FILE$, $PROJECT_CONFIG_DIR$/x.xml,
 * $WORKSPACE_FILE$, $APP_CONFIG$/x.xml, $OPTIONS$/x.xml), or just a file name in value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Storage {
  String file() default "";

  String value() default "";

  String id() default "default";

  StorageScheme scheme() default StorageScheme.DEFAULT;

  RoamingType roamingType() default RoamingType.DEFAULT;
}
