// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast.java;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Key;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.Tree;
import com.sun.source.util.JavacTask;
import com.sun.source.util.SourcePositions;
import com.sun.source.util.TreePath;
import com.sun.source.util.Trees;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeMirror;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the JDK's compiler makes of a Java file's text: its trees with their positions, and (once
 * attributed against the JDK and the class path) the symbols and types they stand for. Errors in
 * the text leave the parts that can be read.
 */
public class JavacInfo {
  static final Key<JavacInfo> INFO = Key.create("JavacInfo");
  static final Key<Tree> TREE = Key.create("JavacTree");

  private static StandardJavaFileManager ourFileManager;

  private final CompilationUnitTree myUnit;
  private final Trees myTrees;
  private final Map<Tree, ASTNode> myNodes = new IdentityHashMap<>();
  private final Map<Element, PsiElement> myLightElements = new IdentityHashMap<>();
  private JavaSourceFile myFile;

  private JavacInfo(CompilationUnitTree unit, Trees trees) {
    myUnit = unit;
    myTrees = trees;
  }

  /** Parses and attributes the text as a compilation unit of the given file name. */
  @NotNull
  static synchronized JavacInfo analyze(@NotNull CharSequence text, @NotNull String fileName) {
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    String name = fileName.endsWith(".java") ? fileName : fileName + ".java";
    JavaFileObject source = new SimpleJavaFileObject(URI.create("string:///" + name), JavaFileObject.Kind.SOURCE) {
      @Override
      public CharSequence getCharContent(boolean ignoreEncodingErrors) {
        return text;
      }
    };
    JavacTask task = (JavacTask)compiler.getTask(null, fileManager(compiler), diagnostic -> {
    }, List.of("-proc:none", "-implicit:none", "-XDshould-stop.ifError=FLOW"), null, List.of(source));
    CompilationUnitTree unit;
    try {
      unit = task.parse().iterator().next();
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
    try {
      task.analyze();
    }
    catch (IOException | RuntimeException e) {
      // the trees stay, without (all) their symbols
    }
    return new JavacInfo(unit, Trees.instance(task));
  }

  private static synchronized StandardJavaFileManager fileManager(JavaCompiler compiler) {
    if (ourFileManager == null) ourFileManager = compiler.getStandardFileManager(null, null, StandardCharsets.UTF_8);
    return ourFileManager;
  }

  @NotNull
  public CompilationUnitTree getUnit() {
    return myUnit;
  }

  @NotNull
  public SourcePositions getPositions() {
    return myTrees.getSourcePositions();
  }

  long start(Tree tree) {
    return getPositions().getStartPosition(myUnit, tree);
  }

  long end(Tree tree) {
    return getPositions().getEndPosition(myUnit, tree);
  }

  void bind(@NotNull Tree tree, @NotNull ASTNode node) {
    myNodes.put(tree, node);
  }

  void setFile(JavaSourceFile file) {
    myFile = file;
  }

  JavaSourceFile getFile() {
    return myFile;
  }

  @Nullable
  public TreePath getPath(@NotNull Tree tree) {
    return TreePath.getPath(myUnit, tree);
  }

  /** The symbol a tree declares or refers to. */
  @Nullable
  public Element getElement(@NotNull Tree tree) {
    TreePath path = getPath(tree);
    try {
      return path == null ? null : myTrees.getElement(path);
    }
    catch (RuntimeException e) {
      return null;
    }
  }

  /** The type of an expression or of what a tree declares. */
  @Nullable
  public TypeMirror getType(@NotNull Tree tree) {
    TreePath path = getPath(tree);
    try {
      return path == null ? null : myTrees.getTypeMirror(path);
    }
    catch (RuntimeException e) {
      return null;
    }
  }

  /** The element of a tree of this file. */
  @Nullable
  public PsiElement getPsi(@Nullable Tree tree) {
    ASTNode node = tree == null ? null : myNodes.get(tree);
    return node == null ? null : node.getPsi();
  }

  /**
   * The element of a symbol: the declaration in this file, or a light element for one of the class
   * path (classes, methods, their parameters).
   */
  @Nullable
  public PsiElement getPsi(@Nullable Element element) {
    if (element == null) return null;
    Tree tree;
    try {
      tree = myTrees.getTree(element);
    }
    catch (RuntimeException e) {
      tree = null;
    }
    PsiElement psi = getPsi(tree);
    if (psi != null) return psi;
    if (element instanceof VariableElement && element.getEnclosingElement() instanceof ExecutableElement) {
      ExecutableElement method = (ExecutableElement)element.getEnclosingElement();
      PsiElement methodPsi = getPsi(method);
      if (methodPsi instanceof LightJavaMethod) return ((LightJavaMethod)methodPsi).getParameter((VariableElement)element);
    }
    synchronized (myLightElements) {
      PsiElement light = myLightElements.get(element);
      if (light == null) {
        if (element instanceof TypeElement) light = new LightJavaClass(this, (TypeElement)element);
        else if (element instanceof ExecutableElement) light = new LightJavaMethod(this, (ExecutableElement)element);
        if (light != null) myLightElements.put(element, light);
      }
      return light;
    }
  }
}
