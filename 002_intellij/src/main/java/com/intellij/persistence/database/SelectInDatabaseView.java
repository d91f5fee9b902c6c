/*
 * Adds a "select in" target that jumps from the current editor context to the matching element in
 * the database tool window. Both canSelect and selectIn call askProviders. It first tries to
 * resolve the reference under the selector in an SQL file, then polls the registered extension
 * functions in order, stopping at the first non-null DbElement. selectIn navigates to that element
 * and does nothing if none is found.
 */
package com.intellij.persistence.database;

import com.intellij.ide.SelectInContext;
import com.intellij.ide.SelectInTarget;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.util.Function;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class SelectInDatabaseView implements SelectInTarget {
  /**
   * Localized display name, also returned by toString.
   */
  @NonNls public static final String DATABASE = DatabaseMessages.message("select.in.database.view");
  /**
   * Extension point where other plugins register functions that map a context to a database
   * element, returning null when they have none.
   */
  public static final ExtensionPointName<Function<SelectInContext, DbElement>> EXTENSION_POINT_NAME = ExtensionPointName.create("com.intellij.persistence.database.selectInProvider");

  public String toString() {
    return DATABASE;
  }

  @Nullable
  private static DbElement askProviders(SelectInContext context) {
    DbElement selector = tryResolveSelector(context);
    if (selector != null) return selector;
    for (Function<SelectInContext, DbElement> provider : EXTENSION_POINT_NAME.getExtensions()) {
      final DbElement element = provider.fun(context);
      if (element != null) return element;
    }
    return null;
  }

  @Nullable
  private static DbElement tryResolveSelector(SelectInContext context) {
    if (!DbImplUtil.isSqlFileType(context.getVirtualFile().getFileType())) {
      return null;
    }
    final Object selector = context.getSelectorInFile();
    final PsiFile containingFile;
    if (!(selector instanceof PsiElement) || (containingFile = ((PsiElement)selector).getContainingFile()) == null) {
      return null;
    }
    // When the selector is the whole file there is no single reference to resolve; otherwise the
    // reference at the selector's text offset is looked up in its file.
    final PsiReference reference =
      selector != containingFile ? containingFile.findReferenceAt(((PsiElement)selector).getTextOffset()) : null;
    if (!(reference instanceof PsiPolyVariantReference)) {
      return null;
    }
    // A reference may resolve to several targets; the first DbElement is returned and any other
    // targets are ignored.
    for (ResolveResult result : ((PsiPolyVariantReference)reference).multiResolve(false)) {
      if (result.getElement() instanceof DbElement) {
        return (DbElement)result.getElement();
      }
    }
    return null;

  }

  public boolean canSelect(SelectInContext context) {
    final VirtualFile file = context.getVirtualFile();
    // Directories are rejected before any provider is asked.
    return !file.isDirectory() && askProviders(context) != null;
  }

  public void selectIn(SelectInContext context, boolean requestFocus) {
    final DbElement element = askProviders(context);
    if (element != null) {
      element.navigate(requestFocus);
    }

  }

  public String getToolWindowId() {
    return DbPsiFacade.DATABASE_TOOLWINDOW_ID;
  }

  public String getMinorViewId() {
    return null;
  }

  public float getWeight() {
    return 4.5f;
  }
}
