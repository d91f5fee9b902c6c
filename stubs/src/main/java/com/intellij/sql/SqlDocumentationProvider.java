// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.sql;

import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.Method;

/**
 * The SQL support's documentation of database elements: the description each element gives of
 * itself (com.intellij.persistence.database.psi.DbElement#getDocumentation). That API is the
 * plug-in's and is built after this stand-in, so it is reached by name.
 */
public class SqlDocumentationProvider implements DocumentationProvider {
  private static final String DB_ELEMENT = "com.intellij.persistence.database.psi.DbElement";

  @Nullable
  @Override
  public String generateDoc(PsiElement element, @Nullable PsiElement originalElement) {
    if (element == null) return null;
    try {
      Class<?> api = Class.forName(DB_ELEMENT, false, element.getClass().getClassLoader());
      if (!api.isInstance(element)) return null;
      Method method = api.getMethod("getDocumentation");
      Object documentation = method.invoke(element);
      return documentation == null ? null : documentation.toString();
    }
    catch (ClassNotFoundException e) {
      return null;
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("cannot document " + element, e);
    }
  }
}
