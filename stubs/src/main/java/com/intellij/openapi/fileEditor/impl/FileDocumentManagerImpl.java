// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * Loads a file's text into a document once (line breaks made \n, the file's own kept for saving),
 * marks the document unsaved when it changes and writes it back, in the file's charset, on save. An
 * unchanged document whose file changed on disk is read again when it is asked for.
 */
public class FileDocumentManagerImpl extends FileDocumentManager {
  private static final Logger LOG = Logger.getInstance(FileDocumentManagerImpl.class);
  private static final FileDocumentManagerImpl ourInstance = new FileDocumentManagerImpl();
  private static final Key<VirtualFile> FILE_KEY = Key.create("FileDocumentManagerImpl.file");
  private static final Key<String> SEPARATOR_KEY = Key.create("FileDocumentManagerImpl.lineSeparator");
  private static final Key<Long> LOADED_STAMP_KEY = Key.create("FileDocumentManagerImpl.loadedStamp");

  /**
   * Documents stay here for good, while the IntelliJ Platform can drop an unmodified document once
   * nothing refers to it.
   */
  private final Map<VirtualFile, Document> myDocuments = new HashMap<>();
  private final Set<Document> myUnsaved = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
  private boolean myLoading;

  public static FileDocumentManagerImpl getInstanceImpl() {
    return ourInstance;
  }

  private final DocumentListener myChangeTracker = new DocumentListener() {
    @Override
    public void documentChanged(DocumentEvent event) {
      if (!myLoading) myUnsaved.add(event.getDocument());
    }
  };

  @Nullable
  @Override
  public Document getDocument(@NotNull VirtualFile file) {
    if (file.isDirectory() || file.getFileType() != null && file.getFileType().isBinary()) return null;
    Document document;
    synchronized (myDocuments) {
      document = myDocuments.get(file);
    }
    if (document != null) {
      // Disk changes reach an unchanged document only here, when it is asked for; the IntelliJ
      // Platform reloads it as soon as the file system reports the change.
      if (!myUnsaved.contains(document) && file.isValid() && !Objects.equals(document.getUserData(LOADED_STAMP_KEY), file.getTimeStamp())) {
        reloadFromDisk(document);
      }
      return document;
    }
    String text;
    try {
      // A UTF-8 byte order mark stays in the text here, unlike the platform's text loading, which
      // skips it.
      text = new String(file.contentsToByteArray(), charset(file));
    }
    catch (IOException e) {
      LOG.warn("cannot read " + file.getPath() + ": " + e.getMessage());
      return null;
    }
    DocumentImpl created = new DocumentImpl(normalize(text));
    created.putUserData(FILE_KEY, file);
    created.putUserData(SEPARATOR_KEY, detectSeparator(text));
    created.putUserData(LOADED_STAMP_KEY, file.getTimeStamp());
    created.setModificationStamp(file.getModificationStamp());
    created.setReadOnly(!file.isWritable());
    created.addDocumentListener(myChangeTracker);
    synchronized (myDocuments) {
      document = myDocuments.get(file);
      if (document != null) return document;
      myDocuments.put(file, created);
    }
    return created;
  }

  private static Charset charset(VirtualFile file) {
    Charset charset = file.getCharset();
    return charset != null ? charset : StandardCharsets.UTF_8;
  }

  private static String normalize(String text) {
    return text.indexOf('\r') < 0 ? text : text.replace("\r\n", "\n").replace('\r', '\n');
  }

  private static String detectSeparator(String text) {
    int i = text.indexOf('\n');
    if (i > 0 && text.charAt(i - 1) == '\r') return "\r\n";
    if (i < 0 && text.indexOf('\r') >= 0) return "\r";
    return "\n";
  }

  @Nullable
  @Override
  public Document getCachedDocument(@NotNull VirtualFile file) {
    synchronized (myDocuments) {
      return myDocuments.get(file);
    }
  }

  @Nullable
  @Override
  public VirtualFile getFile(@NotNull Document document) {
    return document.getUserData(FILE_KEY);
  }

  /**
   * No FileDocumentManagerListener events are sent around saving here, whereas the IntelliJ
   * Platform sends them.
   */
  @Override
  public void saveDocument(@NotNull Document document) {
    VirtualFile file = getFile(document);
    if (file == null || !myUnsaved.contains(document)) return;
    if (!file.isValid()) {
      myUnsaved.remove(document);
      return;
    }
    String separator = document.getUserData(SEPARATOR_KEY);
    String text = document.getText();
    if (separator != null && !separator.equals("\n")) text = text.replace("\n", separator);
    byte[] bytes = text.getBytes(charset(file));
    Runnable write = () -> {
      try {
        file.setBinaryContent(bytes);
        myUnsaved.remove(document);
        document.putUserData(LOADED_STAMP_KEY, file.getTimeStamp());
      }
      catch (IOException e) {
        LOG.warn("cannot save " + file.getPath() + ": " + e.getMessage());
      }
      catch (UnsupportedOperationException e) {
        // a file whose content only its own code sets: nothing to write
        myUnsaved.remove(document);
      }
    };
    if (ApplicationManager.getApplication() != null) ApplicationManager.getApplication().runWriteAction(write);
    else write.run();
  }

  @Override
  public void saveAllDocuments() {
    for (Document document : getUnsavedDocuments()) saveDocument(document);
  }

  @NotNull
  @Override
  public Document[] getUnsavedDocuments() {
    synchronized (myUnsaved) {
      return myUnsaved.toArray(new Document[0]);
    }
  }

  @Override
  public boolean isDocumentUnsaved(@NotNull Document document) {
    return myUnsaved.contains(document);
  }

  @Override
  public boolean isFileModified(@NotNull VirtualFile file) {
    Document document = getCachedDocument(file);
    return document != null && isDocumentUnsaved(document);
  }

  /** Reads the file's text into its document again, dropping unsaved changes. */
  @Override
  public void reloadFromDisk(@NotNull Document document) {
    VirtualFile file = getFile(document);
    if (file == null || !file.isValid()) return;
    try {
      String text = new String(file.contentsToByteArray(), charset(file));
      myLoading = true;
      try {
        document.setReadOnly(false);
        Runnable set = () -> document.setText(normalize(text));
        if (ApplicationManager.getApplication() != null) ApplicationManager.getApplication().runWriteAction(set);
        else set.run();
      }
      finally {
        myLoading = false;
        document.setReadOnly(!file.isWritable());
      }
      myUnsaved.remove(document);
      document.putUserData(LOADED_STAMP_KEY, file.getTimeStamp());
    }
    catch (IOException e) {
      LOG.warn("cannot read " + file.getPath() + ": " + e.getMessage());
    }
  }

  @NotNull
  @Override
  public String getLineSeparator(@Nullable VirtualFile file, @Nullable Project project) {
    // The project argument is ignored and "\n" is the fallback; the IntelliJ Platform falls back
    // to the line separator in the project's code style.
    Document document = file == null ? null : getCachedDocument(file);
    String separator = document == null ? null : document.getUserData(SEPARATOR_KEY);
    return separator != null ? separator : "\n";
  }
}
