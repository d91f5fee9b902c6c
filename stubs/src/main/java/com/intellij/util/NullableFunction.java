// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util;

public interface NullableFunction<Param, Result> extends Function<Param, Result> {
}
