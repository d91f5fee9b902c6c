// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.testFramework;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

import java.io.*;
import java.nio.charset.Charset;

/** A file that lives only in memory: a name, a text content, and a file type or language. */
public class LightVirtualFile extends VirtualFile {
  private String myName;
  private CharSequence myContent;
  private FileType myFileType;
  private Language myLanguage;
  /**
   * Starts at System.nanoTime(), and setContent just adds one, so this stub's stamps do not come
   * from the counter that all of the platform's LightVirtualFile instances share
   * (LocalTimeCounter), unlike the platform class.
   */
  private long myModificationStamp = System.nanoTime();
  private long myTimeStamp = System.currentTimeMillis();
  private boolean myWritable = true;
  private boolean myValid = true;
  private VirtualFile myOriginalFile;

  public LightVirtualFile() {
    this("");
  }

  public LightVirtualFile(String name) {
    this(name, "");
  }

  public LightVirtualFile(String name, CharSequence content) {
    this(name, (FileType)null, content);
  }

  public LightVirtualFile(String name, FileType fileType, CharSequence content) {
    myName = name;
    myFileType = fileType;
    myContent = content == null ? "" : content;
  }

  public LightVirtualFile(String name, FileType fileType, CharSequence content, long modificationStamp) {
    this(name, fileType, content);
    myModificationStamp = modificationStamp;
  }

  public LightVirtualFile(String name, Language language, CharSequence content) {
    this(name, (FileType)null, content);
    setLanguage(language);
  }

  public Language getLanguage() {
    return myLanguage;
  }

  public void setLanguage(Language language) {
    myLanguage = language;
    FileType type = language == null ? null : language.getAssociatedFileType();
    if (type != null) myFileType = type;
  }

  public CharSequence getContent() {
    return myContent;
  }

  public void setContent(Object requestor, CharSequence content, boolean fireEvent) {
    myContent = content == null ? "" : content;
    myModificationStamp++;
    myTimeStamp = System.currentTimeMillis();
  }

  public VirtualFile getOriginalFile() {
    return myOriginalFile;
  }

  public void setOriginalFile(VirtualFile originalFile) {
    myOriginalFile = originalFile;
  }

  public void setFileType(FileType fileType) {
    myFileType = fileType;
  }

  @Override
  public FileType getFileType() {
    return myFileType != null ? myFileType : FileTypeManager.getInstance().getFileTypeByFileName(myName);
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public VirtualFileSystem getFileSystem() {
    return LightFileSystem.INSTANCE;
  }

  @Override
  public String getPath() {
    return "/" + myName;
  }

  @Override
  public boolean isWritable() {
    return myWritable;
  }

  @Override
  public void setWritable(boolean writable) {
    myWritable = writable;
  }

  @Override
  public boolean isDirectory() {
    return false;
  }

  @Override
  public boolean isValid() {
    return myValid;
  }

  public void setValid(boolean valid) {
    myValid = valid;
  }

  @Override
  public VirtualFile getParent() {
    return null;
  }

  @Override
  public VirtualFile[] getChildren() {
    return EMPTY_ARRAY;
  }

  @Override
  public OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp) {
    return new ByteArrayOutputStream() {
      @Override
      public void close() {
        setContent(requestor, new String(toByteArray(), getCharset()), true);
        if (newModificationStamp >= 0) myModificationStamp = newModificationStamp;
        if (newTimeStamp >= 0) myTimeStamp = newTimeStamp;
      }
    };
  }

  @Override
  public byte[] contentsToByteArray() {
    return getContent().toString().getBytes(getCharset());
  }

  @Override
  public long getTimeStamp() {
    return myTimeStamp;
  }

  @Override
  public long getModificationStamp() {
    return myModificationStamp;
  }

  @Override
  public long getLength() {
    return contentsToByteArray().length;
  }

  @Override
  public void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable) {
    if (postRunnable != null) postRunnable.run();
  }

  @Override
  public InputStream getInputStream() {
    return new ByteArrayInputStream(contentsToByteArray());
  }

  @Override
  public Charset getCharset() {
    return isCharsetSet() ? super.getCharset() : Charset.forName("UTF-8");
  }

  @Override
  public String toString() {
    return "LightVirtualFile: " + getPresentableUrl();
  }

  /** The file system of in-memory files: it finds nothing by path, and changes nothing. */
  public static class LightFileSystem extends VirtualFileSystem {
    public static final LightFileSystem INSTANCE = new LightFileSystem();

    @Override
    public String getProtocol() {
      return "mock";
    }

    @Override
    public VirtualFile findFileByPath(String path) {
      return null;
    }

    @Override
    public void refresh(boolean asynchronous) {
    }

    @Override
    public VirtualFile refreshAndFindFileByPath(String path) {
      return null;
    }

    @Override
    public void deleteFile(Object requestor, VirtualFile vFile) throws IOException {
      throw new IOException("in-memory files cannot be deleted");
    }

    @Override
    public void moveFile(Object requestor, VirtualFile vFile, VirtualFile newParent) throws IOException {
      throw new IOException("in-memory files cannot be moved");
    }

    @Override
    public void renameFile(Object requestor, VirtualFile vFile, String newName) throws IOException {
      if (!(vFile instanceof LightVirtualFile)) throw new IOException("not an in-memory file");
      ((LightVirtualFile)vFile).myName = newName;
    }

    @Override
    public VirtualFile createChildFile(Object requestor, VirtualFile vDir, String fileName) throws IOException {
      throw new IOException("in-memory files have no children");
    }

    @Override
    public VirtualFile createChildDirectory(Object requestor, VirtualFile vDir, String dirName) throws IOException {
      throw new IOException("in-memory files have no children");
    }

    @Override
    public VirtualFile copyFile(Object requestor, VirtualFile virtualFile, VirtualFile newParent, String copyName) throws IOException {
      throw new IOException("in-memory files cannot be copied");
    }

    @Override
    public boolean isReadOnly() {
      return false;
    }
  }
}
