// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.dnd;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFileSystemItem;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Reads the files a drag or the clipboard carries. */
public class FileCopyPasteUtil {
  private static final DataFlavor URI_LIST_FLAVOR;
  static {
    DataFlavor flavor = null;
    try {
      flavor = new DataFlavor("text/uri-list;class=java.lang.String");
    }
    catch (ClassNotFoundException ignored) {
    }
    URI_LIST_FLAVOR = flavor;
  }

  public static boolean isFileListFlavorAvailable(DataFlavor[] flavors) {
    for (DataFlavor flavor : flavors) {
      if (flavor != null && (flavor.equals(DataFlavor.javaFileListFlavor) || flavor.equals(URI_LIST_FLAVOR))) return true;
    }
    return false;
  }

  /** The files of the transferable (a file list, or a text/uri-list); null when it has none. */
  public static List<File> getFileList(Transferable transferable) {
    if (transferable == null) return null;
    try {
      if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        List<File> result = new ArrayList<>();
        for (Object o : (List<?>)transferable.getTransferData(DataFlavor.javaFileListFlavor)) {
          if (o instanceof File) result.add((File)o);
        }
        return result;
      }
      if (URI_LIST_FLAVOR != null && transferable.isDataFlavorSupported(URI_LIST_FLAVOR)) {
        List<File> result = new ArrayList<>();
        for (String line : ((String)transferable.getTransferData(URI_LIST_FLAVOR)).split("\r?\n")) {
          line = line.trim();
          if (line.isEmpty() || line.startsWith("#")) continue;
          try {
            URI uri = new URI(line);
            if ("file".equals(uri.getScheme())) result.add(new File(uri));
          }
          catch (Exception ignored) {
          }
        }
        return result;
      }
    }
    catch (Exception ignored) {
    }
    return null;
  }

  /** The virtual files that a drag carries: native files, or files and PSI files dragged inside the program. */
  public static Collection<VirtualFile> getVirtualFileListFromAttachedObject(Object attached) {
    List<VirtualFile> result = new ArrayList<>();
    if (attached instanceof Transferable) {
      List<File> files = getFileList((Transferable)attached);
      if (files == null) return Collections.emptyList();
      for (File file : files) {
        VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
        if (virtualFile != null) result.add(virtualFile);
      }
      return result;
    }
    Object[] objects = attached instanceof Object[] ? (Object[])attached : attached instanceof Collection ? ((Collection<?>)attached).toArray() : new Object[]{attached};
    for (Object o : objects) {
      if (o instanceof VirtualFile) result.add((VirtualFile)o);
      else if (o instanceof PsiFileSystemItem && ((PsiFileSystemItem)o).getVirtualFile() != null) result.add(((PsiFileSystemItem)o).getVirtualFile());
    }
    return result;
  }
}
