// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFile;

/** What a save dialog offers: a title, a description and the allowed extensions (any when none). */
public class FileSaverDescriptor extends FileChooserDescriptor {
  private final String[] myExtensions;

  public FileSaverDescriptor(String title, String description, String... extensions) {
    super(true, false, false, false, false, false);
    setTitle(title);
    setDescription(description);
    myExtensions = extensions;
  }

  public String[] getFileExtensions() {
    return myExtensions;
  }

  @Override
  public boolean isFileVisible(VirtualFile file, boolean showHiddenFiles) {
    if (!super.isFileVisible(file, showHiddenFiles)) return false;
    if (file.isDirectory() || myExtensions.length == 0) return true;
    for (String extension : myExtensions) {
      if (extension.equalsIgnoreCase(file.getExtension())) return true;
    }
    return false;
  }
}
