// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.lang.StdLanguages;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;

/** A file of one language: its text is the document's (which the document manager keeps). */
public class SingleRootFileViewProvider implements FileViewProvider {
  private final PsiManager myManager;
  private final VirtualFile myFile;
  private final Language myLanguage;
  private final boolean myPhysical;

  public SingleRootFileViewProvider(@NotNull PsiManager manager, @NotNull VirtualFile file, boolean physical) {
    this(manager, file, physical, languageOf(file.getFileType()));
  }

  public SingleRootFileViewProvider(@NotNull PsiManager manager, @NotNull VirtualFile file, boolean physical, @NotNull Language language) {
    myManager = manager;
    myFile = file;
    myPhysical = physical;
    myLanguage = language;
  }

  static Language languageOf(FileType type) {
    return type instanceof LanguageFileType ? ((LanguageFileType)type).getLanguage() : StdLanguages.TEXT;
  }

  @NotNull
  @Override
  public PsiManager getManager() {
    return myManager;
  }

  @NotNull
  @Override
  public VirtualFile getVirtualFile() {
    return myFile;
  }

  @Nullable
  @Override
  public Document getDocument() {
    return FileDocumentManager.getInstance().getDocument(myFile);
  }

  /** The document's text; for a file without a document (of an unknown type), its bytes in its charset. */
  @NotNull
  @Override
  public CharSequence getContents() {
    Document document = getDocument();
    if (document != null) return document.getText();
    if (myFile instanceof LightVirtualFile) return ((LightVirtualFile)myFile).getContent();
    try {
      return new String(myFile.contentsToByteArray(), myFile.getCharset());
    }
    catch (IOException e) {
      return "";
    }
  }

  @NotNull
  @Override
  public Language getBaseLanguage() {
    return myLanguage;
  }

  @Override
  public boolean isPhysical() {
    return myPhysical;
  }
}
