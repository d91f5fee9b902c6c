// Stands in for the host platform: written from the plug-in's callers, plain.
package org.intellij.lang.annotations;

import java.lang.annotation.*;

public class JdkConstants {
  @Retention(RetentionPolicy.CLASS)
  @Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE})
  public @interface InputEventMask {
  }
}
