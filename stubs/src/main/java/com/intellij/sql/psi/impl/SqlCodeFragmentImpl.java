// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.sql.psi.impl;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SingleRootFileViewProvider;
import com.intellij.psi.impl.PsiManagerImpl;
import com.intellij.testFramework.LightVirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A piece of SQL edited in a field (a type, an expression, a table reference), written in a
 * dialect and possibly within the text of a statement around it (its context).
 */
public class SqlCodeFragmentImpl extends SqlFileImpl implements PsiCodeFragment {
  private final String myContext;

  private SqlCodeFragmentImpl(@NotNull FileViewProvider viewProvider, @Nullable String context) {
    super(viewProvider);
    myContext = context;
  }

  /** A fragment of the text in the language, found again through its document. */
  @NotNull
  public static SqlCodeFragmentImpl create(@NotNull Project project, @NotNull Language language, @NotNull String name,
                                           @NotNull String text, @Nullable String context) {
    LightVirtualFile file = new LightVirtualFile(name, language, text);
    PsiManager manager = PsiManager.getInstance(project);
    SqlCodeFragmentImpl fragment = new SqlCodeFragmentImpl(new SingleRootFileViewProvider(manager, file, false, language), context);
    if (manager instanceof PsiManagerImpl) ((PsiManagerImpl)manager).registerFile(file, fragment);
    return fragment;
  }

  /** The text of the statement the fragment stands in, or null. */
  @Nullable
  public String getContextText() {
    return myContext;
  }
}
