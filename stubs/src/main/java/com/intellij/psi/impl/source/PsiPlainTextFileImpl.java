// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.impl.source;

import com.intellij.lang.StdLanguages;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiPlainTextFile;
import com.intellij.psi.impl.source.tree.FileElement;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import org.jetbrains.annotations.NotNull;

/** A plain-text file: one leaf with all the text. */
public class PsiPlainTextFileImpl extends PsiFileImpl implements PsiPlainTextFile {
  public static final IFileElementType PLAIN_TEXT_FILE = new IFileElementType("PLAIN_TEXT_FILE", StdLanguages.TEXT);
  public static final IElementType PLAIN_TEXT = new IElementType("PLAIN_TEXT", StdLanguages.TEXT);

  public PsiPlainTextFileImpl(@NotNull FileViewProvider viewProvider) {
    super(viewProvider, PLAIN_TEXT_FILE);
  }

  @NotNull
  @Override
  protected FileElement createTree(@NotNull CharSequence text) {
    FileElement file = new FileElement(PLAIN_TEXT_FILE);
    if (text.length() > 0) file.rawAddChild(new LeafElement(PLAIN_TEXT, text), null);
    return file;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    visitor.visitPlainTextFile(this);
  }
}
