// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.xmlb.annotations;

import java.lang.annotation.*;

/** Not stored. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.TYPE})
public @interface Transient {
}
