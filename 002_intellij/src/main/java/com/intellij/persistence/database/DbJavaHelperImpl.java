/*
 * Finds the libraries that contain inheritors of a class given by its fully qualified name,
 * searching every open project. In each project where the class resolves in the all-scope, it
 * walks all inheritors deeply and records each inheritor's qualified name and the library that
 * holds it in that project. It then looks up each collected name once more with a null project.
 * Results go into hash sets, so a name or library found in several projects appears once.
 */
package com.intellij.persistence.database;

import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ClassInheritorsSearch;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Collections;

public class DbJavaHelperImpl extends DbJavaHelper {
  public Collection<Library> getLibrariesWithSubClasses(final String className) {
    try {
      final THashSet<String> classesNames = new THashSet<String>();
      final THashSet<Library> libraries = new THashSet<Library>();
      for (Project project : ProjectManager.getInstance().getOpenProjects()) {
        final GlobalSearchScope scope = GlobalSearchScope.allScope(project);
        final PsiClass aClass = JavaPsiFacade.getInstance(project).findClass(className, scope);
        if (aClass != null) {
          for (final PsiClass psiClass : ClassInheritorsSearch.search(aClass, scope, true)) {
            final String name = psiClass.getQualifiedName();
            // Classes without a qualified name, such as anonymous or local ones, cannot be looked
            // up by name and are skipped.
            if (name == null) continue;
            classesNames.add(name);
            ContainerUtil.addIfNotNull(LibraryUtil.findLibraryByClass(name, project), libraries);
          }
        }
      }
      for (String name : classesNames) {
        ContainerUtil.addIfNotNull(LibraryUtil.findLibraryByClass(name, null), libraries);
      }
      return libraries;
    }
    catch (IndexNotReadyException e) {
      // If indexes are not ready, anything collected so far is dropped and an empty list is
      // returned.
      return Collections.emptyList();
    }
  }
}
