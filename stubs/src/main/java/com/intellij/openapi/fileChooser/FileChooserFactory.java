// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFileWrapper;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import java.io.File;

public class FileChooserFactory {
  private static final FileChooserFactory ourInstance = new FileChooserFactory();

  public static FileChooserFactory getInstance() {
    return ourInstance;
  }

  /** A save dialog over JFileChooser; the first extension of the descriptor is added to a name without one. */
  public FileSaverDialog createSaveFileDialog(final FileSaverDescriptor descriptor, Project project) {
    // The project is ignored, and a Swing JFileChooser is shown rather than the platform's own
    // save dialog.
    return (baseDir, filename) -> FileChooser.onDispatchThread(() -> {
      JFileChooser chooser = new JFileChooser();
      chooser.setDialogTitle(descriptor.getTitle());
      chooser.setDialogType(JFileChooser.SAVE_DIALOG);
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      chooser.setFileFilter(FileChooser.filter(descriptor));
      if (baseDir != null && baseDir.isInLocalFileSystem()) chooser.setCurrentDirectory(new File(baseDir.getPath()));
      if (filename != null) chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), filename));
      if (chooser.showSaveDialog(FileChooser.parentWindow(null)) != JFileChooser.APPROVE_OPTION) return null;
      File file = chooser.getSelectedFile();
      String[] extensions = descriptor.getFileExtensions();
      if (extensions.length > 0 && file.getName().indexOf('.') < 0) file = new File(file.getPath() + "." + extensions[0]);
      if (file.exists() && JOptionPane.showConfirmDialog(chooser, file.getName() + " already exists. Replace it?", descriptor.getTitle(),
                                                         JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
        return null;
      }
      return new VirtualFileWrapper(file);
    });
  }
}
