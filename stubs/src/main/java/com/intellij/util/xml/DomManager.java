// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.xml;

import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the XML models of files. The models are described by other plug-ins of the host (which
 * this stand-in host does not run), so no file has a model here.
 */
public class DomManager {
  private static final DomManager ourInstance = new DomManager();

  public static DomManager getDomManager(@NotNull Project project) {
    return ourInstance;
  }

  /** The file's model if its root element is of the class; none in this host. */
  @Nullable
  public <T extends DomElement> DomFileElement<T> getFileElement(@NotNull XmlFile file, @NotNull Class<T> domClass) {
    return null;
  }
}
