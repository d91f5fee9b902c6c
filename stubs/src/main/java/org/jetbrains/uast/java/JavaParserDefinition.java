// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast.java;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import com.sun.source.tree.Tree;
import org.jetbrains.annotations.NotNull;

/**
 * Java files: their trees come from the JDK's compiler (see {@link JavaSourceFile}); the parser
 * here only reads a flat list of tokens, for text that is no file.
 */
public class JavaParserDefinition implements ParserDefinition {
  @NotNull
  @Override
  public Lexer createLexer(Project project) {
    return new JavaLexer();
  }

  @NotNull
  @Override
  public PsiParser createParser(Project project) {
    return new PsiParser() {
      @Override
      public ASTNode parse(@NotNull IElementType root, @NotNull PsiBuilder builder) {
        PsiBuilder.Marker file = builder.mark();
        while (!builder.eof()) builder.advanceLexer();
        file.done(root);
        return builder.getTreeBuilt();
      }
    };
  }

  @NotNull
  @Override
  public IFileElementType getFileNodeType() {
    return JavaElementTypes.FILE;
  }

  @NotNull
  @Override
  public TokenSet getCommentTokens() {
    // One type covers line, block and doc comments, where IntelliJ's Java parser definition names
    // a separate comment type for each kind.
    return JavaElementTypes.COMMENTS;
  }

  @NotNull
  @Override
  public PsiElement createElement(ASTNode node) {
    Tree tree = node.getUserData(JavacInfo.TREE);
    if (tree == null) return new com.intellij.extapi.psi.ASTWrapperPsiElement(node);
    switch (tree.getKind()) {
      case CLASS:
      case INTERFACE:
      case ENUM:
      case ANNOTATION_TYPE:
      case RECORD:
        return new JavaClassElement(node);
      case METHOD:
        return new JavaMethodElement(node);
      case VARIABLE:
        Tree parent = node.getTreeParent() == null ? null : node.getTreeParent().getUserData(JavacInfo.TREE);
        boolean parameter = parent != null && (parent.getKind() == Tree.Kind.METHOD || parent.getKind() == Tree.Kind.LAMBDA_EXPRESSION
                                               || parent.getKind() == Tree.Kind.CATCH);
        return parameter ? new JavaParameterElement(node) : new JavaVariableElement(node);
      case METHOD_INVOCATION:
      case NEW_CLASS:
        return new JavaCallElement(node);
      default:
        return new JavaTreeElement(node);
    }
  }

  @NotNull
  @Override
  public PsiFile createFile(@NotNull FileViewProvider viewProvider) {
    return new JavaSourceFile(viewProvider);
  }
}
