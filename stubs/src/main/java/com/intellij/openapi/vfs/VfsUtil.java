// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;

public class VfsUtil extends VfsUtilCore {
  public static VirtualFile findFileByIoFile(File file, boolean refreshIfNeeded) {
    LocalFileSystem fs = LocalFileSystem.getInstance();
    VirtualFile result = fs.findFileByIoFile(file);
    return result == null && refreshIfNeeded ? fs.refreshAndFindFileByIoFile(file) : result;
  }

  public static void saveText(VirtualFile file, String text) throws IOException {
    file.setBinaryContent(text.getBytes(file.getCharset()));
  }

  /** Creates the folders of a path that do not exist yet, through the VFS. */
  public static VirtualFile createDirectories(String directoryPath) throws IOException {
    File dir = new File(directoryPath);
    VirtualFile existing = findFileByIoFile(dir, true);
    if (existing != null) return existing;
    File parent = dir.getAbsoluteFile().getParentFile();
    if (parent == null) throw new IOException("cannot create " + directoryPath);
    VirtualFile vParent = createDirectories(parent.getPath());
    return vParent.createChildDirectory(VfsUtil.class, dir.getName());
  }
}
