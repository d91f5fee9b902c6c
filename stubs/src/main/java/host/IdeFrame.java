// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.ide.IdeView;
import com.intellij.openapi.actionSystem.*;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import javax.swing.*;
import java.awt.*;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

/**
 * The one window of a project: a menu bar made from the MainMenu group (where the descriptors'
 * add-to-group put their actions) plus a menu holding the plug-ins' actions and groups that no group
 * holds; the tool window areas left and right of the editor area; the status bar and the running background tasks
 * below. It provides the project (and an IDE view on the selected file's folder) to data contexts.
 * Closing it saves and disposes everything.
 */
public class IdeFrame extends JFrame implements DataProvider {
  private final ProjectImpl myProject;
  private final boolean myExitOnClose;

  public IdeFrame(ProjectImpl project, boolean exitOnClose) {
    super(project.getName() + " - [" + project.getBasePath() + "]");
    myProject = project;
    myExitOnClose = exitOnClose;
    setJMenuBar(createMenuBar());
    ToolWindowManagerImpl toolWindows = (ToolWindowManagerImpl)com.intellij.openapi.wm.ToolWindowManager.getInstance(project);
    JSplitPane right = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                                      ((FileEditorManagerImpl)FileEditorManager.getInstance(project)).getComponent(),
                                      toolWindows.getRightComponent());
    right.setResizeWeight(1.0);
    JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, toolWindows.getComponent(), right);
    split.setResizeWeight(0.25);
    // Placed once the window is laid out: before that the split panes have no size to place them in.
    split.addHierarchyListener(e -> {
      if ((e.getChangeFlags() & java.awt.event.HierarchyEvent.SHOWING_CHANGED) != 0 && split.isShowing() && split.getClientProperty("placed") == null) {
        split.putClientProperty("placed", Boolean.TRUE);
        SwingUtilities.invokeLater(() -> {
          split.setDividerLocation(320);
          split.validate();
          right.setDividerLocation(Math.max(0, right.getWidth() - right.getDividerSize() - 320));
        });
      }
    });
    JPanel south = new JPanel(new BorderLayout());
    south.add(StatusBarImpl.getInstance(project).getComponent(), BorderLayout.CENTER);
    south.add(ProgressManagerImpl.createBackgroundTasksPanel(), BorderLayout.EAST);
    getContentPane().add(split, BorderLayout.CENTER);
    getContentPane().add(south, BorderLayout.SOUTH);
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        close();
      }
    });
    setSize(1200, 800);
    setLocationByPlatform(true);
  }

  public Project getProject() {
    return myProject;
  }

  private JMenuBar createMenuBar() {
    ActionManagerImpl actionManager = (ActionManagerImpl)ActionManager.getInstance();
    JMenuBar bar = new JMenuBar();
    AnAction mainMenu = actionManager.getAction(IdeActions.GROUP_MAIN_MENU);
    if (mainMenu instanceof ActionGroup) {
      for (AnAction child : ((ActionGroup)mainMenu).getChildren(null)) {
        if (child instanceof ActionGroup) bar.add(menu(actionManager, (ActionGroup)child));
      }
    }
    List<String> ungrouped = actionManager.getPluginUngroupedIds();
    if (!ungrouped.isEmpty()) {
      JMenu pluginMenu = new JMenu("Plug-in");
      DefaultActionGroup plainActions = new DefaultActionGroup();
      for (String id : ungrouped) {
        AnAction action = actionManager.getAction(id);
        if (action instanceof ActionGroup) pluginMenu.add(menu(actionManager, (ActionGroup)action));
        else plainActions.add(action);
      }
      if (plainActions.getChildrenCount() > 0) {
        JMenu actions = menu(actionManager, plainActions);
        actions.setText("Actions");
        pluginMenu.add(actions);
      }
      bar.add(pluginMenu);
    }
    return bar;
  }

  private JMenu menu(ActionManagerImpl actionManager, ActionGroup group) {
    JMenu menu = ActionManagerImpl.createMenu(ActionPlaces.MAIN_MENU, group, this::focusedContext);
    String text = group.getTemplatePresentation().getTextWithoutMnemonic();
    String id = actionManager.getId(group);
    menu.setText(text != null && !text.isEmpty() ? text : id != null ? id : "?");
    return menu;
  }

  /** The data context of the component that has (or last had) the focus in this window. */
  private DataContext focusedContext() {
    Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
    if (focused == null || SwingUtilities.getWindowAncestor(focused) != this) focused = getContentPane();
    return ActionManagerImpl.getDataManagerContext(focused);
  }

  @Override
  public Object getData(String dataId) {
    if (CommonDataKeys.PROJECT.is(dataId)) return myProject;
    if (LangDataKeys.IDE_VIEW.is(dataId)) return myProject.isDisposed() ? null : new FolderView();
    return null;
  }

  /** Saves and disposes the application with its project, then ends the program if the start asked so. */
  public void close() {
    ApplicationManager.getApplication().exit();
    if (!ApplicationManager.getApplication().isDisposed()) return;
    dispose();
    if (myExitOnClose) System.exit(0);
  }

  /** The folder of the selected editor's file (else the project's folder), where new files go. */
  private class FolderView implements IdeView {
    private PsiDirectory directory() {
      VirtualFile[] selected = FileEditorManager.getInstance(myProject).getSelectedFiles();
      VirtualFile folder = selected.length > 0 && selected[0].getParent() != null && selected[0].isInLocalFileSystem()
                           ? selected[0].getParent() : myProject.getBaseDir();
      return folder == null ? null : PsiManager.getInstance(myProject).findDirectory(folder);
    }

    @Override
    public PsiDirectory[] getDirectories() {
      PsiDirectory directory = directory();
      return directory == null ? PsiDirectory.EMPTY_ARRAY : new PsiDirectory[]{directory};
    }

    @Override
    public PsiDirectory getOrChooseDirectory() {
      return directory();
    }

    @Override
    public void selectElement(PsiElement element) {
      PsiFile file = element instanceof PsiFile ? (PsiFile)element : element.getContainingFile();
      if (file != null && file.getVirtualFile() != null) FileEditorManager.getInstance(myProject).openFile(file.getVirtualFile(), true);
    }
  }
}
