// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.xml;

import java.util.List;

/** What a merged model object is made of. */
public interface MergedObject<T> {
  List<T> getImplementations();
}
