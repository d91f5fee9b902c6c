// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.content;

import com.intellij.ui.content.impl.ContentImpl;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public interface ContentFactory {
  /** Stands for the host's service accessor: {@code ContentFactory.SERVICE.getInstance()}. */
  class SERVICE {
    private static final ContentFactory ourInstance = new ContentFactory() { };

    public static ContentFactory getInstance() {
      return ourInstance;
    }
  }

  static ContentFactory getInstance() {
    return SERVICE.getInstance();
  }

  @NotNull
  default Content createContent(JComponent component, String displayName, boolean isLockable) {
    return new ContentImpl(component, displayName, isLockable);
  }
}
