// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.fileChooser;

import com.intellij.ide.highlighter.ArchiveFileType;
import com.intellij.openapi.vfs.VirtualFile;

/** What a file chooser shows and lets the user choose. */
public class FileChooserDescriptor implements Cloneable {
  private final boolean myChooseFiles;
  private final boolean myChooseFolders;
  private final boolean myChooseJars;
  private final boolean myChooseJarsAsFiles;
  private final boolean myChooseJarContents;
  private final boolean myChooseMultiple;
  private String myTitle = "Choose File";
  private String myDescription;
  /**
   * isFileVisible never reads this flag here. The platform's descriptor, when the flag is set,
   * also hides files that the file type settings ignore.
   */
  private boolean myHideIgnored = true;
  private boolean myShowFileSystemRoots = true;

  public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars, boolean chooseJarsAsFiles,
                               boolean chooseJarContents, boolean chooseMultiple) {
    myChooseFiles = chooseFiles;
    myChooseFolders = chooseFolders;
    myChooseJars = chooseJars;
    myChooseJarsAsFiles = chooseJarsAsFiles;
    myChooseJarContents = chooseJarContents;
    myChooseMultiple = chooseMultiple;
  }

  public boolean isChooseFiles() {
    return myChooseFiles;
  }

  public boolean isChooseFolders() {
    return myChooseFolders;
  }

  public boolean isChooseJars() {
    return myChooseJars;
  }

  public boolean isChooseJarsAsFiles() {
    return myChooseJarsAsFiles;
  }

  public boolean isChooseJarContents() {
    return myChooseJarContents;
  }

  public boolean isChooseMultiple() {
    return myChooseMultiple;
  }

  public String getTitle() {
    return myTitle;
  }

  public void setTitle(String title) {
    myTitle = title;
  }

  public String getDescription() {
    return myDescription;
  }

  public void setDescription(String description) {
    myDescription = description;
  }

  public boolean isHideIgnored() {
    return myHideIgnored;
  }

  public void setHideIgnored(boolean hideIgnored) {
    myHideIgnored = hideIgnored;
  }

  public boolean isShowFileSystemRoots() {
    return myShowFileSystemRoots;
  }

  public void setShowFileSystemRoots(boolean showFileSystemRoots) {
    myShowFileSystemRoots = showFileSystemRoots;
  }

  protected static boolean isArchive(VirtualFile file) {
    return !file.isDirectory() && file.getFileType() instanceof ArchiveFileType;
  }

  /** Folders are shown, and the files that may be chosen; hidden ones ("." names) only when asked. */
  public boolean isFileVisible(VirtualFile file, boolean showHiddenFiles) {
    if (!showHiddenFiles && file.getName().startsWith(".")) return false;
    if (file.isDirectory()) return true;
    if (isArchive(file)) return myChooseFiles || myChooseJars || myChooseJarsAsFiles || myChooseJarContents;
    return myChooseFiles;
  }

  public boolean isFileSelectable(VirtualFile file) {
    if (file == null) return false;
    if (file.isDirectory()) return myChooseFolders;
    if (isArchive(file)) return myChooseJars || myChooseJarsAsFiles || myChooseFiles;
    return myChooseFiles;
  }

  /** Throws with a message for the user when the chosen files cannot be taken. */
  public void validateSelectedFiles(VirtualFile[] files) throws Exception {
  }

  @Override
  public FileChooserDescriptor clone() {
    try {
      return (FileChooserDescriptor)super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
