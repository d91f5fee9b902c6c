// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util;

public interface Function<Param, Result> {
  Result fun(Param param);

  @SuppressWarnings("rawtypes")
  Function ID = o -> o;
}
