// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import javax.swing.*;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;

/**
 * The host's view of a file that no editor takes (a binary file such as a database file): its type
 * and size only, so that the file is open and selected and the actions on the selected file apply.
 */
public class BinaryFileEditorProvider implements FileEditorProvider {
  public static final BinaryFileEditorProvider INSTANCE = new BinaryFileEditorProvider();

  @Override
  public boolean accept(@NotNull Project project, @NotNull VirtualFile file) {
    return !file.isDirectory() && file.isValid();
  }

  @NotNull
  @Override
  public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile file) {
    JLabel label = new JLabel(file.getFileType().getDescription() + ", " + file.getLength() + " bytes: no editor for this file", SwingConstants.CENTER);
    return new Editor(label);
  }

  @NotNull
  @Override
  public String getEditorTypeId() {
    return "binary-file";
  }

  @NotNull
  @Override
  public FileEditorPolicy getPolicy() {
    return FileEditorPolicy.NONE;
  }

  private static class Editor extends UserDataHolderBase implements FileEditor {
    private final JLabel myComponent;

    Editor(JLabel component) {
      myComponent = component;
      myComponent.setFocusable(true);
      myComponent.addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          myComponent.requestFocusInWindow();
        }
      });
    }

    @NotNull
    @Override
    public JComponent getComponent() {
      return myComponent;
    }

    @Override
    public JComponent getPreferredFocusedComponent() {
      return myComponent;
    }

    @NotNull
    @Override
    public String getName() {
      return "File";
    }

    @Override
    public boolean isModified() {
      return false;
    }

    @Override
    public boolean isValid() {
      return true;
    }

    @Override
    public void selectNotify() {
    }

    @Override
    public void deselectNotify() {
    }

    @Override
    public void addPropertyChangeListener(@NotNull PropertyChangeListener listener) {
    }

    @Override
    public void removePropertyChangeListener(@NotNull PropertyChangeListener listener) {
    }

    @Override
    public void dispose() {
    }
  }
}
