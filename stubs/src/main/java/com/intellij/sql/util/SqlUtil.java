// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.sql.util;

import com.intellij.psi.PsiElement;
import com.intellij.sql.psi.SqlElement;
import com.intellij.sql.psi.SqlFile;
import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers over SQL files.
 */
public class SqlUtil {
  private SqlUtil() {
  }

  /** Passes the file's top-level elements (its statements) in order, until the processor returns false. */
  public static boolean processTopLevelElements(@NotNull SqlFile file, @NotNull Processor<SqlElement> processor) {
    for (PsiElement child = file.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof SqlElement && !processor.process((SqlElement)child)) return false;
    }
    return true;
  }
}
