// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.JarFileSystem;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Lets the user choose local files with a JFileChooser, as a descriptor allows.
 * <p>
 * For tests: {@link #setTestHook} picks the files instead of a user (given the descriptor).
 */
public class FileChooser {
  /**
   * The platform's FileChooser has no test hook. Here a set hook replaces the dialog, and the call
   * throws for any file it returns that has no local virtual file or that the descriptor does not
   * let be selected.
   */
  private static volatile java.util.function.Function<FileChooserDescriptor, File[]> ourTestHook;

  /** For tests: the hook returns the files a user picks (null or none for cancel); null shows the chooser again. */
  public static void setTestHook(java.util.function.Function<FileChooserDescriptor, File[]> hook) {
    ourTestHook = hook;
  }

  public static VirtualFile[] chooseFiles(FileChooserDescriptor descriptor, Component parent, Project project, VirtualFile toSelect) {
    java.util.function.Function<FileChooserDescriptor, File[]> hook = ourTestHook;
    if (hook != null) {
      File[] picked = hook.apply(descriptor);
      List<VirtualFile> files = new ArrayList<>();
      if (picked != null) {
        for (File f : picked) {
          VirtualFile file = toVirtualFile(f);
          if (file == null || !descriptor.isFileSelectable(file)) throw new IllegalStateException(f + " cannot be chosen here");
          files.add(file);
        }
      }
      return chosen(descriptor, files);
    }
    // The project is never read here. The dialog is parented to the given component or else to the
    // active window, whereas the platform opens its chooser for the project.
    VirtualFile[] files = onDispatchThread(() -> show(descriptor, parent, toSelect));
    return files == null ? VirtualFile.EMPTY_ARRAY : files;
  }

  public static VirtualFile[] chooseFiles(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect) {
    return chooseFiles(descriptor, null, project, toSelect);
  }

  public static VirtualFile chooseFile(FileChooserDescriptor descriptor, Component parent, Project project, VirtualFile toSelect) {
    VirtualFile[] files = chooseFiles(descriptor, parent, project, toSelect);
    return files.length > 0 ? files[0] : null;
  }

  public static VirtualFile chooseFile(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect) {
    return chooseFile(descriptor, null, project, toSelect);
  }

  /** Hands the chosen file to the consumer; nothing happens when the user cancels. */
  public static void chooseFile(FileChooserDescriptor descriptor, Project project, Component parent, VirtualFile toSelect, Consumer<VirtualFile> callback) {
    VirtualFile file = chooseFile(descriptor, parent, project, toSelect);
    if (file != null) callback.consume(file);
  }

  public static void chooseFiles(FileChooserDescriptor descriptor, Project project, Component parent, VirtualFile toSelect, Consumer<List<VirtualFile>> callback) {
    VirtualFile[] files = chooseFiles(descriptor, parent, project, toSelect);
    if (files.length > 0) callback.consume(java.util.Arrays.asList(files));
  }

  static <T> T onDispatchThread(Supplier<T> supplier) {
    if (GraphicsEnvironment.isHeadless()) return null;
    if (SwingUtilities.isEventDispatchThread()) return supplier.get();
    List<T> result = new ArrayList<>(1);
    try {
      SwingUtilities.invokeAndWait(() -> result.add(supplier.get()));
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
    return result.get(0);
  }

  static Component parentWindow(Component parent) {
    if (parent != null) return parent;
    Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    return active;
  }

  private static VirtualFile toVirtualFile(File file) {
    return LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
  }

  static FileFilter filter(final FileChooserDescriptor descriptor) {
    return new FileFilter() {
      @Override
      public boolean accept(File f) {
        VirtualFile file = toVirtualFile(f);
        return file != null && descriptor.isFileVisible(file, false);
      }

      @Override
      public String getDescription() {
        return descriptor.getDescription() != null ? descriptor.getDescription() : descriptor.getTitle();
      }
    };
  }

  private static VirtualFile[] show(final FileChooserDescriptor descriptor, Component parent, VirtualFile toSelect) {
    final List<VirtualFile> chosen = new ArrayList<>();
    // Files are chosen with a Swing JFileChooser, not the platform's own chooser dialog. Approving
    // checks every file against the descriptor and validateSelectedFiles, and on the first failure
    // it shows an error and keeps the dialog open.
    JFileChooser chooser = new JFileChooser() {
      @Override
      public void approveSelection() {
        File[] files = isMultiSelectionEnabled() ? getSelectedFiles() : new File[]{getSelectedFile()};
        List<VirtualFile> result = new ArrayList<>();
        for (File f : files) {
          VirtualFile file = f == null ? null : toVirtualFile(f);
          if (file == null || !descriptor.isFileSelectable(file)) {
            JOptionPane.showMessageDialog(this, (f == null ? "Nothing" : f.getName()) + " cannot be chosen here.", descriptor.getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
          }
          result.add(file);
        }
        try {
          descriptor.validateSelectedFiles(result.toArray(VirtualFile.EMPTY_ARRAY));
        }
        catch (Exception e) {
          JOptionPane.showMessageDialog(this, e.getMessage(), descriptor.getTitle(), JOptionPane.ERROR_MESSAGE);
          return;
        }
        chosen.clear();
        chosen.addAll(result);
        super.approveSelection();
      }
    };
    chooser.setDialogTitle(descriptor.getTitle());
    boolean files = descriptor.isChooseFiles() || descriptor.isChooseJars() || descriptor.isChooseJarsAsFiles();
    chooser.setFileSelectionMode(files && descriptor.isChooseFolders() ? JFileChooser.FILES_AND_DIRECTORIES
                                 : descriptor.isChooseFolders() ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
    chooser.setMultiSelectionEnabled(descriptor.isChooseMultiple());
    chooser.setFileHidingEnabled(false);
    chooser.setAcceptAllFileFilterUsed(false);
    chooser.setFileFilter(filter(descriptor));
    if (toSelect != null) {
      VirtualFile local = toSelect.getFileSystem() instanceof JarFileSystem ? JarFileSystem.getInstance().getVirtualFileForJar(toSelect) : toSelect;
      if (local != null && local.isInLocalFileSystem()) {
        File f = new File(local.getPath());
        if (f.isDirectory()) chooser.setCurrentDirectory(f);
        else chooser.setSelectedFile(f);
      }
    }
    if (chooser.showOpenDialog(parentWindow(parent)) != JFileChooser.APPROVE_OPTION) return VirtualFile.EMPTY_ARRAY;
    return chosen(descriptor, chosen);
  }

  private static VirtualFile[] chosen(FileChooserDescriptor descriptor, List<VirtualFile> chosen) {
    List<VirtualFile> result = new ArrayList<>();
    for (VirtualFile file : chosen) {
      // an archive chosen for its content stands for its root
      if (descriptor.isChooseJars() && !descriptor.isChooseJarsAsFiles() && FileChooserDescriptor.isArchive(file)) {
        VirtualFile root = JarFileSystem.getInstance().getJarRootForLocalFile(file);
        result.add(root != null ? root : file);
      }
      else {
        result.add(file);
      }
    }
    return result.toArray(VirtualFile.EMPTY_ARRAY);
  }
}
