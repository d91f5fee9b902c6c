// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.ide.FileIconProvider;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileEditor.*;
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager;
import com.intellij.openapi.fileEditor.impl.EditorTabColorProvider;
import com.intellij.openapi.fileEditor.impl.EditorTabTitleProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindowManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.*;
import java.awt.*;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.*;

/**
 * The editor area of a project: a tab per open file. A tab holds the file's editors (from the
 * providers that accept the file; several are shown as tabs of their own at the bottom) between the
 * components callers add above and below them. Opening, closing and selecting files is told on the
 * project's message bus. Below the tabs sit the tool windows anchored at the bottom.
 */
public class FileEditorManagerImpl extends com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl implements Disposable {
  private static final ExtensionPointName<FileIconProvider> ICON_PROVIDERS = ExtensionPointName.create("com.intellij.fileIconProvider");

  private final Project myProject;
  private final JTabbedPane myTabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
  private final Map<VirtualFile, Composite> myComposites = new LinkedHashMap<>();
  private final List<FileEditorManagerListener> myListeners = new ArrayList<>();
  private JComponent myComponent;
  private VirtualFile mySelectedFile;
  private FileEditor mySelectedEditor;

  public FileEditorManagerImpl(Project project) {
    myProject = project;
    myTabs.addChangeListener(e -> selectionChanged());
  }

  /** The editor tabs above the bottom tool windows. */
  public JComponent getComponent() {
    if (myComponent == null) {
      JComponent bottom = ((ToolWindowManagerImpl)ToolWindowManager.getInstance(myProject)).getBottomComponent();
      JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, myTabs, bottom);
      split.setResizeWeight(0.65);
      split.setBorder(BorderFactory.createEmptyBorder());
      myComponent = split;
    }
    return myComponent;
  }

  /** The editors of one file, with the components added above and below them. */
  private class Composite extends JPanel implements DataProvider {
    final VirtualFile file;
    final FileEditor[] editors;
    final FileEditorProvider[] providers;
    final JPanel top = new JPanel();
    final JPanel bottom = new JPanel();
    final JTabbedPane editorTabs;

    Composite(VirtualFile file, FileEditor[] editors, FileEditorProvider[] providers) {
      super(new BorderLayout());
      this.file = file;
      this.editors = editors;
      this.providers = providers;
      top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
      bottom.setLayout(new BoxLayout(bottom, BoxLayout.Y_AXIS));
      add(top, BorderLayout.NORTH);
      add(bottom, BorderLayout.SOUTH);
      if (editors.length == 1) {
        editorTabs = null;
        add(editors[0].getComponent(), BorderLayout.CENTER);
      }
      else {
        editorTabs = new JTabbedPane(JTabbedPane.BOTTOM);
        for (FileEditor editor : editors) editorTabs.addTab(editor.getName(), editor.getComponent());
        editorTabs.addChangeListener(e -> {
          if (myComposites.get(file) == this) selectionChanged();
        });
        add(editorTabs, BorderLayout.CENTER);
      }
    }

    FileEditor selected() {
      return editorTabs == null ? editors[0] : editors[Math.max(0, editorTabs.getSelectedIndex())];
    }

    @Override
    public Object getData(String dataId) {
      if (PlatformDataKeys.FILE_EDITOR.is(dataId)) return selected();
      if (CommonDataKeys.VIRTUAL_FILE.is(dataId)) return file;
      if (CommonDataKeys.VIRTUAL_FILE_ARRAY.is(dataId)) return new VirtualFile[]{file};
      if (CommonDataKeys.PROJECT.is(dataId)) return myProject;
      return null;
    }
  }

  // ---- opening and closing

  @NotNull
  @Override
  public Project getProject() {
    return myProject;
  }

  @NotNull
  @Override
  public FileEditor[] openFile(@NotNull VirtualFile file, boolean focusEditor) {
    return openFile(file, focusEditor, true);
  }

  /**
   * searchForOpen is ignored here because this stub has a single tab set. The platform uses the
   * flag to look for the file already open in its other editor windows and splitters before it
   * opens the file again.
   */
  @NotNull
  @Override
  public FileEditor[] openFile(@NotNull VirtualFile file, boolean focusEditor, boolean searchForOpen) {
    Composite composite = myComposites.get(file);
    if (composite == null) {
      FileEditorProvider[] providers = FileEditorProviderManager.getInstance().getProviders(myProject, file);
      if (providers.length == 0) return new FileEditor[0];
      FileEditor[] editors = new FileEditor[providers.length];
      for (int i = 0; i < providers.length; i++) editors[i] = providers[i].createEditor(myProject, file);
      composite = new Composite(file, editors, providers);
      myComposites.put(file, composite);
      myTabs.addTab(file.getPresentableName(), composite);
      int index = myTabs.indexOfComponent(composite);
      myTabs.setTabComponentAt(index, new TabHeader(file));
      updateFilePresentation(file);
      fireOpened(file);
    }
    myTabs.setSelectedComponent(composite);
    selectionChanged();
    if (focusEditor) focus(composite.selected());
    return composite.editors.clone();
  }

  private void focus(FileEditor editor) {
    JComponent target = editor.getPreferredFocusedComponent();
    if (target == null) target = editor.getComponent();
    JComponent component = target;
    SwingUtilities.invokeLater(component::requestFocusInWindow);
  }

  @Nullable
  @Override
  public Editor openTextEditor(@NotNull OpenFileDescriptor descriptor, boolean focusEditor) {
    for (FileEditor editor : openEditor(descriptor, focusEditor)) {
      if (editor instanceof TextEditor) return ((TextEditor)editor).getEditor();
    }
    return null;
  }

  /** Opens the file, selects the editor that can show the place (a text editor, else the first) and navigates in it. */
  @NotNull
  @Override
  public List<FileEditor> openEditor(@NotNull OpenFileDescriptor descriptor, boolean focusEditor) {
    FileEditor[] editors = openFile(descriptor.getFile(), focusEditor);
    Composite composite = myComposites.get(descriptor.getFile());
    for (int i = 0; i < editors.length; i++) {
      FileEditor editor = editors[i];
      if (editor instanceof NavigatableFileEditor && ((NavigatableFileEditor)editor).canNavigateTo(descriptor)) {
        if (composite != null && composite.editorTabs != null) composite.editorTabs.setSelectedIndex(i);
        ((NavigatableFileEditor)editor).navigateTo(descriptor);
        if (focusEditor) focus(editor);
        break;
      }
    }
    return Arrays.asList(editors);
  }

  @Override
  public void closeFile(@NotNull VirtualFile file) {
    Composite composite = myComposites.remove(file);
    if (composite == null) return;
    myTabs.remove(composite);
    for (int i = 0; i < composite.editors.length; i++) composite.providers[i].disposeEditor(composite.editors[i]);
    fireClosed(file);
    selectionChanged();
  }

  @Override
  public boolean isFileOpen(@NotNull VirtualFile file) {
    return myComposites.containsKey(file);
  }

  @NotNull
  @Override
  public VirtualFile[] getOpenFiles() {
    return myComposites.keySet().toArray(VirtualFile.EMPTY_ARRAY);
  }

  @NotNull
  @Override
  public VirtualFile[] getSelectedFiles() {
    Composite composite = selectedComposite();
    return composite == null ? VirtualFile.EMPTY_ARRAY : new VirtualFile[]{composite.file};
  }

  private Composite selectedComposite() {
    Component selected = myTabs.getSelectedComponent();
    return selected instanceof Composite ? (Composite)selected : null;
  }

  @Nullable
  @Override
  public Editor getSelectedTextEditor() {
    Composite composite = selectedComposite();
    FileEditor editor = composite == null ? null : composite.selected();
    return editor instanceof TextEditor ? ((TextEditor)editor).getEditor() : null;
  }

  /**
   * This gives at most one editor, from the single tab set, whereas the platform gives the
   * selected editor of each of its editor windows.
   */
  @NotNull
  @Override
  public FileEditor[] getSelectedEditors() {
    Composite composite = selectedComposite();
    return composite == null ? new FileEditor[0] : new FileEditor[]{composite.selected()};
  }

  @Nullable
  @Override
  public FileEditor getSelectedEditor(@NotNull VirtualFile file) {
    Composite composite = myComposites.get(file);
    return composite == null ? null : composite.selected();
  }

  @NotNull
  @Override
  public FileEditor[] getEditors(@NotNull VirtualFile file) {
    return getAllEditors(file);
  }

  @NotNull
  @Override
  public FileEditor[] getAllEditors(@NotNull VirtualFile file) {
    Composite composite = myComposites.get(file);
    return composite == null ? new FileEditor[0] : composite.editors.clone();
  }

  @NotNull
  @Override
  public FileEditor[] getAllEditors() {
    List<FileEditor> result = new ArrayList<>();
    for (Composite composite : myComposites.values()) result.addAll(Arrays.asList(composite.editors));
    return result.toArray(new FileEditor[0]);
  }

  private Composite compositeOf(FileEditor editor) {
    for (Composite composite : myComposites.values()) {
      if (Arrays.asList(composite.editors).contains(editor)) return composite;
    }
    return null;
  }

  @Override
  public void addBottomComponent(@NotNull FileEditor editor, @NotNull JComponent component) {
    Composite composite = compositeOf(editor);
    if (composite == null) return;
    composite.bottom.add(component);
    composite.revalidate();
    composite.repaint();
  }

  @Override
  public void removeBottomComponent(@NotNull FileEditor editor, @NotNull JComponent component) {
    Composite composite = compositeOf(editor);
    if (composite == null) return;
    composite.bottom.remove(component);
    composite.revalidate();
    composite.repaint();
  }

  @Override
  public void addTopComponent(@NotNull FileEditor editor, @NotNull JComponent component) {
    Composite composite = compositeOf(editor);
    if (composite == null) return;
    composite.top.add(component);
    composite.revalidate();
    composite.repaint();
  }

  @Override
  public void removeTopComponent(@NotNull FileEditor editor, @NotNull JComponent component) {
    Composite composite = compositeOf(editor);
    if (composite == null) return;
    composite.top.remove(component);
    composite.revalidate();
    composite.repaint();
  }

  // ---- presentation

  /** The tab's title from the title providers (else the file's name), its icon and its colour. */
  @Override
  public void updateFilePresentation(@NotNull VirtualFile file) {
    Composite composite = myComposites.get(file);
    if (composite == null) return;
    int index = myTabs.indexOfComponent(composite);
    if (index < 0) return;
    String title = null;
    for (EditorTabTitleProvider provider : EditorTabTitleProvider.EP_NAME.getExtensions()) {
      title = provider.getEditorTabTitle(myProject, file);
      if (title != null) break;
    }
    if (title == null) title = file.getPresentableName();
    Icon icon = null;
    for (FileIconProvider provider : ICON_PROVIDERS.getExtensions()) {
      icon = provider.getIcon(file, 0, myProject);
      if (icon != null) break;
    }
    if (icon == null && file.isValid() && !file.isDirectory() && file.isInLocalFileSystem()) {
      // the file's element asks the icon providers, else gives its file type's icon
      com.intellij.psi.PsiFile psiFile = com.intellij.psi.PsiManager.getInstance(myProject).findFile(file);
      if (psiFile != null) icon = psiFile.getIcon(0);
    }
    if (icon == null && file.getFileType() != null) icon = file.getFileType().getIcon();
    Color color = null;
    for (EditorTabColorProvider provider : EditorTabColorProvider.EP_NAME.getExtensions()) {
      color = provider.getEditorTabColor(myProject, file);
      if (color != null) break;
    }
    myTabs.setTitleAt(index, title);
    myTabs.setToolTipText(file.getPresentableUrl());
    myTabs.setBackgroundAt(index, color);
    Component header = myTabs.getTabComponentAt(index);
    if (header instanceof TabHeader) ((TabHeader)header).update(title, icon, color);
  }

  /** A tab's title with a close button. */
  private class TabHeader extends JPanel {
    private final JLabel myLabel = new JLabel();

    TabHeader(VirtualFile file) {
      super(new FlowLayout(FlowLayout.LEFT, 4, 0));
      setOpaque(false);
      JButton close = new JButton("\u00d7");
      close.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
      close.setContentAreaFilled(false);
      close.setFocusable(false);
      close.setToolTipText("Close");
      close.addActionListener(e -> closeFile(file));
      add(myLabel);
      add(close);
      MouseAdapter select = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          Composite composite = myComposites.get(file);
          if (composite == null) return;
          if (SwingUtilities.isMiddleMouseButton(e)) closeFile(file);
          else myTabs.setSelectedComponent(composite);
        }
      };
      myLabel.addMouseListener(select);
    }

    void update(String title, Icon icon, Color color) {
      myLabel.setText(title);
      myLabel.setIcon(icon);
      setOpaque(color != null);
      setBackground(color);
    }
  }

  // ---- events

  private void selectionChanged() {
    Composite composite = selectedComposite();
    VirtualFile newFile = composite == null ? null : composite.file;
    FileEditor newEditor = composite == null ? null : composite.selected();
    if (newFile == mySelectedFile && newEditor == mySelectedEditor) return;
    VirtualFile oldFile = mySelectedFile;
    FileEditor oldEditor = mySelectedEditor;
    mySelectedFile = newFile;
    mySelectedEditor = newEditor;
    if (oldEditor != null && oldFile != null && myComposites.containsKey(oldFile)) oldEditor.deselectNotify();
    if (newEditor != null) newEditor.selectNotify();
    FileEditorManagerEvent event = new FileEditorManagerEvent(this, oldFile, oldEditor, newFile, newEditor);
    for (FileEditorManagerListener listener : new ArrayList<>(myListeners)) listener.selectionChanged(event);
    myProject.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).selectionChanged(event);
  }

  /**
   * Only the after-events fileOpened and fileClosed are sent, here and in fireClosed. The platform
   * also publishes beforeFileOpened and beforeFileClosed on FileEditorManagerListener.Before,
   * which this stub never sends.
   */
  private void fireOpened(VirtualFile file) {
    for (FileEditorManagerListener listener : new ArrayList<>(myListeners)) listener.fileOpened(this, file);
    myProject.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file);
  }

  private void fireClosed(VirtualFile file) {
    for (FileEditorManagerListener listener : new ArrayList<>(myListeners)) listener.fileClosed(this, file);
    myProject.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file);
  }

  @Override
  public void addFileEditorManagerListener(@NotNull FileEditorManagerListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void removeFileEditorManagerListener(@NotNull FileEditorManagerListener listener) {
    myListeners.remove(listener);
  }

  /** Closes every file with the project. */
  @Override
  public void dispose() {
    for (VirtualFile file : getOpenFiles()) closeFile(file);
  }
}
