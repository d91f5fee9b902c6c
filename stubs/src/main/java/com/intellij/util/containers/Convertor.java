// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.containers;

public interface Convertor<Src, Dst> {
  Dst convert(Src o);
}
