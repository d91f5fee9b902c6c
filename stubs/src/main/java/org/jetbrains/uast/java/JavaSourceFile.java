// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast.java;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.FileElement;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.tree.IElementType;
import com.sun.source.tree.Tree;
import com.sun.source.util.TreeScanner;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A Java file. Its tree is made from the JDK compiler's trees: a node for each of them (over its
 * text range), and tokens and comments for the text between.
 */
public class JavaSourceFile extends PsiFileBase {
  public JavaSourceFile(@NotNull FileViewProvider viewProvider) {
    super(viewProvider, JavaLanguage.INSTANCE);
  }

  @NotNull
  @Override
  protected FileElement createTree(@NotNull CharSequence text) {
    JavacInfo info = JavacInfo.analyze(text, getViewProvider().getVirtualFile().getName());
    info.setFile(this);
    FileElement file = new FileElement(JavaElementTypes.FILE);
    file.putUserData(JavacInfo.INFO, info);
    info.bind(info.getUnit(), file);
    build(info, text, file, info.getUnit(), 0, text.length());
    return file;
  }

  /** The compiler's view of the current text. */
  @NotNull
  public JavacInfo getJavacInfo() {
    return getTreeElement().getUserData(JavacInfo.INFO);
  }

  private static void build(JavacInfo info, CharSequence text, CompositeElement parent, Tree tree, int start, int end) {
    int offset = start;
    for (Tree child : children(info, tree, start, end)) {
      int childStart = (int)info.start(child);
      int childEnd = (int)info.end(child);
      addTokens(text, parent, offset, childStart);
      CompositeElement node = new CompositeElement(JavaElementTypes.forKind(child.getKind()));
      node.putUserData(JavacInfo.TREE, child);
      info.bind(child, node);
      parent.rawAddChild(node, null);
      build(info, text, node, child, childStart, childEnd);
      offset = childEnd;
    }
    addTokens(text, parent, offset, end);
  }

  /** The trees right under a tree that lie in its range, in text order, leaving out any that overlap an earlier one. */
  private static List<Tree> children(JavacInfo info, Tree tree, int start, int end) {
    List<Tree> all = new ArrayList<>();
    tree.accept(new TreeScanner<Void, Void>() {
      @Override
      public Void scan(Tree child, Void unused) {
        if (child != null) all.add(child);
        return null;
      }
    }, null);
    all.removeIf(child -> info.start(child) < start || info.end(child) > end || info.end(child) <= info.start(child));
    all.sort(Comparator.comparingLong(info::start));
    List<Tree> result = new ArrayList<>();
    long last = start;
    for (Tree child : all) {
      if (info.start(child) < last) continue;
      result.add(child);
      last = info.end(child);
    }
    return result;
  }

  private static void addTokens(CharSequence text, CompositeElement parent, int start, int end) {
    if (start >= end) return;
    JavaLexer lexer = new JavaLexer();
    lexer.start(text, start, end, 0);
    for (IElementType type; (type = lexer.getTokenType()) != null; lexer.advance()) {
      parent.rawAddChild(new LeafElement(type, lexer.getTokenSequence()), null);
    }
  }
}
