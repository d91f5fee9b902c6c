// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast.java;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import com.sun.source.tree.Tree;

import java.util.EnumMap;
import java.util.Map;

/** The nodes of a Java file's tree: one type per kind of the compiler's trees, tokens and comments between them. */
public class JavaElementTypes {
  public static final IFileElementType FILE = new IFileElementType("JAVA_FILE", JavaLanguage.INSTANCE);
  public static final IElementType TOKEN = new IElementType("JAVA_TOKEN", JavaLanguage.INSTANCE);
  public static final IElementType COMMENT = new IElementType("JAVA_COMMENT", JavaLanguage.INSTANCE);
  public static final TokenSet COMMENTS = TokenSet.create(COMMENT);

  private static final Map<Tree.Kind, IElementType> ourKinds = new EnumMap<>(Tree.Kind.class);

  private JavaElementTypes() {
  }

  public static synchronized IElementType forKind(Tree.Kind kind) {
    return ourKinds.computeIfAbsent(kind, k -> new IElementType("JAVA_" + k.name(), JavaLanguage.INSTANCE));
  }
}
