/*
 * A "Select In" target that jumps from the current editor context to a database element in the
 * database tool window. askProviders first tries to resolve the reference under the selector in an
 * SQL file. Failing that, it asks each contribution registered under the extension point and
 * prefers the most deeply nested answer. canSelect and selectIn each call askProviders, so the
 * lookup is repeated rather than cached.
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
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Function;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class SelectInDatabaseView implements SelectInTarget {
  @NonNls
  public static final String DATABASE = DatabaseMessages.message("select.in.database.view");
  /**
   * Each extension maps a context to a DbElement, or to null when it has nothing to offer.
   */
  public static final ExtensionPointName<Function<SelectInContext, DbElement>> EXTENSION_POINT_NAME = ExtensionPointName.create("com.intellij.persistence.database.selectInProvider");

  public String toString() {
    return DATABASE;
  }

  @Nullable
  private static DbElement askProviders(SelectInContext context) {
    // A resolved SQL reference wins outright, and the providers are not consulted.
    DbElement best = tryResolveSelector(context);
    if (best != null) return best;
    for (Function<SelectInContext, DbElement> provider : EXTENSION_POINT_NAME.getExtensions()) {
      DbElement element = provider.fun(context);
      // Trace: if provider A returns a schema and B returns a table inside it, isAncestor(schema,
      // table, true) holds and the table replaces the schema. An answer outside A's subtree leaves
      // A's answer in place. While best is still null, the next provider's answer, null or not, is
      // taken.
      if (best == null) {
        best = element;
      } else if (element != null && PsiTreeUtil.isAncestor(best, element, true)) {
        best = element;
      }
    }
    return best;
  }

  @Nullable
  private static DbElement tryResolveSelector(SelectInContext context) {
    VirtualFile file = context.getVirtualFile();
    // Only SQL file types are resolved here; other files go straight to the providers.
    if (!DbImplUtil.isSqlFileType(file.getFileType())) return null;
    Object selector = context.getSelectorInFile();
    if (!(selector instanceof PsiElement)) return null;
    PsiFile psiFile = ((PsiElement)selector).getContainingFile();
    // A selector that is the whole file yields no reference. Otherwise the reference is looked up
    // at the element's text start offset.
    PsiReference ref = psiFile != null && selector != psiFile ? psiFile.findReferenceAt(((PsiElement)selector).getTextOffset()) : null;
    // Only poly-variant references are handled, and the first resolve result that is a DbElement
    // is returned.
    if (!(ref instanceof PsiPolyVariantReference)) return null;
    ResolveResult[] results = ((PsiPolyVariantReference)ref).multiResolve(false);
    for (ResolveResult r : results) {
      if (r.getElement() instanceof DbElement) {
        return (DbElement)r.getElement();
      }
    }
    return null;
  }

  public boolean canSelect(SelectInContext context) {
    VirtualFile virtualFile = context.getVirtualFile();
    // Directories never qualify, even when a provider would answer for them.
    return !virtualFile.isDirectory() && askProviders(context) != null;
  }

  public void selectIn(SelectInContext context, boolean requestFocus) {
    DbElement dbElement = askProviders(context);
    if (dbElement != null) {
      dbElement.navigate(requestFocus);
    }
  }

  public String getToolWindowId() {
    return DbPsiFacade.DATABASE_TOOLWINDOW_ID;
  }

  public String getMinorViewId() {
    return null;
  }

  public float getWeight() {
    // The weight orders this target among the other Select In targets.
    return 4.5f;
  }
}
