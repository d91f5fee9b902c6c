// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.impl.source;

import com.intellij.extapi.psi.PsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilderFactory;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.*;
import com.intellij.psi.impl.PsiDocumentManagerImpl;
import com.intellij.psi.impl.PsiManagerImpl;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.FileElement;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.io.IOException;

/**
 * A file's element. Its tree is read from the view provider's text when first needed, by the
 * language's parser definition; a commit of a changed document reads it anew. Changes made to
 * the tree are written to the document at once.
 */
public abstract class PsiFileImpl extends PsiElementBase implements PsiFile {
  private final FileViewProvider myViewProvider;
  private final IElementType myElementType;
  private FileElement myTreeElement;
  private boolean myInvalidated;
  private long myModificationStamp;
  private PsiFile myOriginalFile;
  private boolean mySyncingDocument;

  protected PsiFileImpl(@NotNull FileViewProvider viewProvider, @NotNull IElementType elementType) {
    myViewProvider = viewProvider;
    myElementType = elementType;
  }

  @NotNull
  @Override
  public FileViewProvider getViewProvider() {
    return myViewProvider;
  }

  @NotNull
  public IElementType getElementType() {
    return myElementType;
  }

  // ---- the tree

  @NotNull
  public synchronized FileElement getTreeElement() {
    if (myTreeElement == null) {
      myTreeElement = createTree(getViewProvider().getContents());
      myTreeElement.setPsi(this);
      Document document = getViewProvider().getDocument();
      if (document != null) PsiDocumentManagerImpl.getInstanceImpl(getProject()).rememberFile(document, this);
    }
    return myTreeElement;
  }

  @Nullable
  public synchronized FileElement getTreeElementIfParsed() {
    return myTreeElement;
  }

  /** Reads a tree from a text with the language's parser definition. */
  @NotNull
  protected FileElement createTree(@NotNull CharSequence text) {
    ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(getLanguage());
    if (definition == null) throw new IllegalStateException("no parser definition for " + getLanguage());
    PsiBuilder builder = PsiBuilderFactory.getInstance().createBuilder(getManager().getProject(), definition,
                                                                       definition.createLexer(getProject()), text);
    ASTNode root = definition.createParser(getProject()).parse(myElementType, builder);
    if (root instanceof FileElement) return (FileElement)root;
    FileElement file = new FileElement(myElementType);
    file.rawAddChild((TreeElement)root, null);
    return file;
  }

  /** Reads the tree anew from a text (the document's, at a commit); the old tree's elements become invalid. */
  public void reparse(@NotNull CharSequence text) {
    synchronized (this) {
      // This stub builds a whole new tree on every reparse, while the platform reparses only the
      // changed range and keeps the elements outside it.
      FileElement tree = createTree(text);
      tree.setPsi(this);
      myTreeElement = tree;
      myModificationStamp++;
    }
    PsiManager manager = getManager();
    if (manager instanceof PsiManagerImpl) ((PsiManagerImpl)manager).childrenChanged(this, this);
  }

  /** Called when the tree was changed under a node: the document gets the new text, listeners hear of it. */
  public void treeChanged(@NotNull TreeElement changedParent) {
    myModificationStamp++;
    syncDocument();
    PsiManager manager = getManager();
    if (manager instanceof PsiManagerImpl) {
      ((PsiManagerImpl)manager).childrenChanged(this, changedParent instanceof CompositeElement ? changedParent.getPsi() : this);
    }
  }

  private void syncDocument() {
    if (mySyncingDocument) return;
    VirtualFile file = getVirtualFile();
    Document document = file == null ? null : FileDocumentManager.getInstance().getDocument(file);
    if (document == null) return;
    String text = getTreeElement().getText();
    if (document.getText().equals(text)) return;
    mySyncingDocument = true;
    try {
      // The whole text is replaced in this stub, where the platform applies only the changed range
      // of the tree to the document.
      document.setText(text);
    }
    finally {
      mySyncingDocument = false;
    }
  }

  @Override
  public void subtreeChanged() {
    myModificationStamp++;
    PsiManagerImpl.incGlobalModificationCount();
  }

  @Override
  public ASTNode getNode() {
    return getTreeElement();
  }

  // ---- the file

  @Override
  public VirtualFile getVirtualFile() {
    // This stub always gives the view provider's file, even for a file made from text; the
    // platform gives null when the view provider's event system is off, as it is for such files.
    return myViewProvider.getVirtualFile();
  }

  @NotNull
  @Override
  public String getName() {
    return getViewProvider().getVirtualFile().getName();
  }

  @Override
  public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    VirtualFile file = getVirtualFile();
    if (file == null) throw new IncorrectOperationException("file has no virtual file");
    try {
      file.rename(this, name);
    }
    catch (IOException e) {
      throw new IncorrectOperationException(e.getMessage());
    }
    return this;
  }

  @Override
  public boolean isDirectory() {
    return false;
  }

  @NotNull
  @Override
  public Language getLanguage() {
    return myElementType.getLanguage();
  }

  @NotNull
  @Override
  public FileType getFileType() {
    return getViewProvider().getVirtualFile().getFileType();
  }

  @NotNull
  @Override
  public Project getProject() {
    return getManager().getProject();
  }

  @Override
  public PsiManager getManager() {
    return myViewProvider.getManager();
  }

  @Nullable
  @Override
  public PsiDirectory getContainingDirectory() {
    VirtualFile file = getVirtualFile();
    VirtualFile parent = file == null || !isPhysical() ? null : file.getParent();
    return parent == null ? null : getManager().findDirectory(parent);
  }

  @Nullable
  @Override
  public PsiDirectory getParent() {
    return getContainingDirectory();
  }

  @Override
  public PsiFile getContainingFile() {
    return this;
  }

  @Override
  public long getModificationStamp() {
    return myModificationStamp;
  }

  @NotNull
  @Override
  public PsiFile getOriginalFile() {
    return myOriginalFile == null ? this : myOriginalFile;
  }

  public void setOriginalFile(@NotNull PsiFile originalFile) {
    myOriginalFile = originalFile.getOriginalFile();
  }

  /** All the children, tokens too. */
  @NotNull
  @Override
  public PsiElement[] getChildren() {
    java.util.List<PsiElement> result = new java.util.ArrayList<>();
    for (ASTNode child = getTreeElement().getFirstChildNode(); child != null; child = child.getTreeNext()) result.add(child.getPsi());
    return result.toArray(PsiElement.EMPTY_ARRAY);
  }

  @Override
  public PsiElement getFirstChild() {
    ASTNode child = getTreeElement().getFirstChildNode();
    return child == null ? null : child.getPsi();
  }

  @Override
  public PsiElement getLastChild() {
    ASTNode child = getTreeElement().getLastChildNode();
    return child == null ? null : child.getPsi();
  }

  @Override
  public PsiElement getNextSibling() {
    return null;
  }

  @Override
  public PsiElement getPrevSibling() {
    return null;
  }

  @Override
  public TextRange getTextRange() {
    return new TextRange(0, getTextLength());
  }

  @Override
  public int getStartOffsetInParent() {
    return 0;
  }

  @Override
  public int getTextLength() {
    return getTreeElement().getTextLength();
  }

  @Override
  public int getTextOffset() {
    return 0;
  }

  @Override
  public String getText() {
    return getTreeElement().getText();
  }

  @Override
  public boolean textMatches(@NotNull CharSequence text) {
    return getText().contentEquals(text);
  }

  @Nullable
  @Override
  public PsiElement findElementAt(int offset) {
    ASTNode leaf = getTreeElement().findLeafElementAt(offset);
    return leaf == null ? null : leaf.getPsi();
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    visitor.visitFile(this);
  }

  /** A file with the same name, language and text, not in the project. */
  @Override
  public PsiElement copy() {
    PsiFile copy = PsiFileFactory.getInstance(getProject()).createFileFromText(getName(), getLanguage(), getText());
    if (copy instanceof PsiFileImpl) ((PsiFileImpl)copy).setOriginalFile(this);
    return copy;
  }

  @Override
  public PsiElement add(@NotNull PsiElement element) throws IncorrectOperationException {
    return addBefore(element, null);
  }

  @Override
  public PsiElement addBefore(@NotNull PsiElement element, @Nullable PsiElement anchor) throws IncorrectOperationException {
    ASTNode copy = element.getNode().copyElement();
    getTreeElement().addChild(copy, anchor == null ? null : anchor.getNode());
    return copy.getPsi();
  }

  @Override
  public PsiElement addAfter(@NotNull PsiElement element, @Nullable PsiElement anchor) throws IncorrectOperationException {
    ASTNode copy = element.getNode().copyElement();
    getTreeElement().addChild(copy, anchor == null ? getTreeElement().getFirstChildNode() : anchor.getNode().getTreeNext());
    return copy.getPsi();
  }

  @Override
  public void delete() throws IncorrectOperationException {
    VirtualFile file = getVirtualFile();
    if (file == null) throw new IncorrectOperationException("file has no virtual file");
    try {
      file.delete(this);
    }
    catch (IOException e) {
      throw new IncorrectOperationException(e.getMessage());
    }
    invalidate();
  }

  public void invalidate() {
    myInvalidated = true;
  }

  @Override
  public boolean isValid() {
    // The platform also requires that the manager still hold this very element for its virtual
    // file; this stub checks only the invalidated flag and the virtual file's validity.
    if (myInvalidated) return false;
    VirtualFile file = getVirtualFile();
    return file == null || file.isValid();
  }

  @Override
  public boolean isWritable() {
    VirtualFile file = getVirtualFile();
    return file == null || file.isWritable();
  }

  @Override
  public boolean isPhysical() {
    return myViewProvider.isPhysical();
  }

  @Override
  public PsiElement getContext() {
    // Always null in this stub; the platform gives the context stored for a file that was made
    // from text in the context of another element.
    return null;
  }

  @Override
  protected Icon getElementIcon(int flags) {
    return getFileType().getIcon();
  }

  @Override
  public ItemPresentation getPresentation() {
    return new ItemPresentation() {
      @Override
      public String getPresentableText() {
        return getName();
      }

      @Override
      public String getLocationString() {
        PsiDirectory directory = getContainingDirectory();
        return directory == null ? null : directory.getVirtualFile().getPath();
      }

      @Override
      public Icon getIcon(boolean unused) {
        return PsiFileImpl.this.getIcon(0);
      }
    };
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + getName();
  }
}
