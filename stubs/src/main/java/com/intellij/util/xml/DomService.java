// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.xml;

import com.intellij.util.xml.impl.ModelMergerImpl;
import org.jetbrains.annotations.NotNull;

/** The XML-model services. */
public class DomService {
  private static final DomService ourInstance = new DomService();

  public static DomService getInstance() {
    return ourInstance;
  }

  /** A new merger with only the default strategies. */
  @NotNull
  public ModelMerger createModelMerger() {
    return new ModelMergerImpl();
  }
}
