/*
 * Acts as the database tool window's "Select In" target: it finds a DbElement for the editor
 * context and navigates to it. canSelect and selectIn both run the same lookup, askProviders. That
 * lookup first resolves the reference at the selector in SQL files, and only then asks the
 * extension-point providers. The weight of 4.5 places this target among the other targets.
 */
package com.intellij.persistence.database;

import com.intellij.ide.SelectInContext;
import com.intellij.ide.SelectInTarget;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.DumbAware;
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

public class SelectInDatabaseView implements SelectInTarget, DumbAware {
  @NonNls public static final String DATABASE = DatabaseMessages.message("select.in.database.view");

  /**
   * Providers registered here map a SelectInContext to a DbElement, or to null when they have
   * nothing for it.
   */
  public static final ExtensionPointName<Function<SelectInContext, DbElement>> EXTENSION_POINT_NAME =
    ExtensionPointName.create("com.intellij.persistence.database.selectInProvider");

  public String toString() {
    return DATABASE;
  }

  @Nullable
  private static DbElement askProviders(SelectInContext context) {
    // A DbElement resolved from a reference in a SQL file wins outright. Providers are consulted
    // only when that gives null.
    DbElement bestSoFar = tryResolveSelector(context);
    if (bestSoFar != null) {
      return bestSoFar;
    }
    for (Function<SelectInContext, DbElement> provider : EXTENSION_POINT_NAME.getExtensions()) {
      DbElement contextAnalysis = provider.fun(context);
      // The first non-null provider result is taken. A later result replaces it only when it lies
      // strictly inside the current best, so the deepest element wins. Providers returning a table
      // and then one of its columns yield the column.
      if (bestSoFar == null) {
        bestSoFar = contextAnalysis;
      }
      else if (contextAnalysis != null && PsiTreeUtil.isAncestor(bestSoFar, contextAnalysis, true)) {
        bestSoFar = contextAnalysis;
      }
    }
    return bestSoFar;
  }

  @Nullable
  private static DbElement tryResolveSelector(SelectInContext context) {
    if (!DbImplUtil.isSqlFileType(context.getVirtualFile().getFileType())) return null;
    final Object selector = context.getSelectorInFile();
    if (!(selector instanceof PsiElement)) return null;
    final PsiFile file = ((PsiElement)selector).getContainingFile();
    // No reference is looked up when the selector has no file or is the file itself. Otherwise the
    // reference at the selector's text offset is used.
    final PsiReference reference = file == null || selector == file ? null : file.findReferenceAt(((PsiElement)selector).getTextOffset());
    if (reference instanceof PsiPolyVariantReference) {
      // Returns the first resolve result that is a DbElement. Results of other kinds are skipped.
      for (ResolveResult resolveResult : ((PsiPolyVariantReference)reference).multiResolve(false)) {
        if (resolveResult.getElement() instanceof DbElement) {
          return (DbElement)resolveResult.getElement();
        }
      }
    }
    return null;
  }

  public boolean canSelect(final SelectInContext context) {
    VirtualFile virtualFile = context.getVirtualFile();
    // Directories are never selectable, whatever the providers would return.
    return !virtualFile.isDirectory() && askProviders(context) != null;
  }

  public void selectIn(SelectInContext context, boolean requestFocus) {
    final DbElement dbElement = askProviders(context);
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
    return 4.5f;
  }
}
