// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.util;

import java.lang.annotation.*;

/** Marks a string that needs no translation. */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE, ElementType.TYPE_USE})
public @interface NlsSafe {
}
