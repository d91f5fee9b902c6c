// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.search.searches;

import com.intellij.psi.PsiClass;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.EmptyQuery;
import com.intellij.util.Query;
import org.jetbrains.annotations.NotNull;

/**
 * Finds the classes that extend a class. This host reads no Java into trees (see
 * {@link com.intellij.psi.JavaPsiFacade}), so there are none to find.
 */
public class ClassInheritorsSearch {
  @NotNull
  public static Query<PsiClass> search(@NotNull PsiClass aClass, @NotNull SearchScope scope, boolean checkDeep) {
    return EmptyQuery.getEmptyQuery();
  }
}
