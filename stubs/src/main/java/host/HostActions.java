// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.ide.CopyProvider;
import com.intellij.ide.DeleteProvider;
import com.intellij.ide.SelectInContext;
import com.intellij.ide.SelectInTarget;
import com.intellij.ide.actions.QualifiedNameProvider;
import com.intellij.ide.actions.ShowSettingsUtilImpl;
import com.intellij.codeInsight.documentation.DocumentationComponent;
import com.intellij.codeInsight.documentation.DocumentationManager;
import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.navigation.ChooseByNameContributor;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.actionSystem.*;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.undo.UndoManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.rename.PsiElementRenameHandler;
import com.intellij.refactoring.rename.RenameHandler;

import javax.swing.*;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's own actions, declared in META-INF/host.xml: they work through what the data context
 * provides (copy and delete providers, the selected element, the file editor) and through the
 * extension points that plug-ins fill (select-in targets, qualified name providers, go-to-symbol
 * contributors).
 */
public class HostActions {
  public static final ExtensionPointName<SelectInTarget> SELECT_IN_TARGET = ExtensionPointName.create("com.intellij.selectInTarget");
  public static final ExtensionPointName<QualifiedNameProvider> QUALIFIED_NAME_PROVIDER = ExtensionPointName.create("com.intellij.qualifiedNameProvider");
  public static final ExtensionPointName<RenameHandler> RENAME_HANDLER = ExtensionPointName.create("com.intellij.renameHandler");

  private static Component parentOf(AnActionEvent e) {
    Component c = PlatformDataKeys.CONTEXT_COMPONENT.getData(e.getDataContext());
    return c != null ? c : KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
  }

  /** Copies through the context's CopyProvider. */
  public static class Copy extends AnAction implements DumbAware {
    @Override
    public void update(AnActionEvent e) {
      CopyProvider provider = PlatformDataKeys.COPY_PROVIDER.getData(e.getDataContext());
      e.getPresentation().setEnabled(provider != null && provider.isCopyEnabled(e.getDataContext()));
      e.getPresentation().setVisible(provider == null || provider.isCopyVisible(e.getDataContext()) || !ActionPlaces.isPopupPlace(e.getPlace()));
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      CopyProvider provider = PlatformDataKeys.COPY_PROVIDER.getData(e.getDataContext());
      if (provider != null && provider.isCopyEnabled(e.getDataContext())) provider.performCopy(e.getDataContext());
    }
  }

  /** Deletes through the context's DeleteProvider. */
  public static class Delete extends AnAction implements DumbAware {
    @Override
    public void update(AnActionEvent e) {
      DeleteProvider provider = PlatformDataKeys.DELETE_ELEMENT_PROVIDER.getData(e.getDataContext());
      e.getPresentation().setEnabled(provider != null && provider.canDeleteElement(e.getDataContext()));
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      DeleteProvider provider = PlatformDataKeys.DELETE_ELEMENT_PROVIDER.getData(e.getDataContext());
      if (provider != null && provider.canDeleteElement(e.getDataContext())) provider.deleteElement(e.getDataContext());
    }
  }

  /** Copies the qualified name of the selected element, as the first provider that knows it gives it. */
  public static class CopyReference extends AnAction implements DumbAware {
    static String qualifiedName(PsiElement element) {
      if (element == null) return null;
      for (QualifiedNameProvider provider : QUALIFIED_NAME_PROVIDER.getExtensions()) {
        PsiElement adjusted = provider.adjustElementToCopy(element);
        String name = provider.getQualifiedName(adjusted != null ? adjusted : element);
        if (name != null) return name;
      }
      return null;
    }

    @Override
    public void update(AnActionEvent e) {
      e.getPresentation().setEnabled(qualifiedName(CommonDataKeys.PSI_ELEMENT.getData(e.getDataContext())) != null);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      String name = qualifiedName(CommonDataKeys.PSI_ELEMENT.getData(e.getDataContext()));
      if (name != null) CopyPasteManager.getInstance().setContents(new StringSelection(name));
    }
  }

  private static UndoManager undoManager(AnActionEvent e) {
    Project project = e.getProject();
    return project != null ? UndoManager.getInstance(project) : UndoManager.getGlobalInstance();
  }

  public static class Undo extends AnAction implements DumbAware {
    @Override
    public void update(AnActionEvent e) {
      FileEditor editor = PlatformDataKeys.FILE_EDITOR.getData(e.getDataContext());
      UndoManager manager = undoManager(e);
      e.getPresentation().setEnabled(manager.isUndoAvailable(editor));
      String name = manager instanceof UndoManagerImpl ? ((UndoManagerImpl)manager).getUndoName(editor) : null;
      e.getPresentation().setText(name == null || name.isEmpty() ? "Undo" : "Undo " + name);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      undoManager(e).undo(PlatformDataKeys.FILE_EDITOR.getData(e.getDataContext()));
    }
  }

  public static class Redo extends AnAction implements DumbAware {
    @Override
    public void update(AnActionEvent e) {
      FileEditor editor = PlatformDataKeys.FILE_EDITOR.getData(e.getDataContext());
      UndoManager manager = undoManager(e);
      e.getPresentation().setEnabled(manager.isRedoAvailable(editor));
      String name = manager instanceof UndoManagerImpl ? ((UndoManagerImpl)manager).getRedoName(editor) : null;
      e.getPresentation().setText(name == null || name.isEmpty() ? "Redo" : "Redo " + name);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      undoManager(e).redo(PlatformDataKeys.FILE_EDITOR.getData(e.getDataContext()));
    }
  }

  /** Opens the settings dialog. */
  public static class ShowSettings extends AnAction implements DumbAware {
    @Override
    public void actionPerformed(AnActionEvent e) {
      ShowSettingsUtilImpl.showSettingsDialog(e.getProject(), null, "");
    }
  }

  /** Opens a file that the user chooses (in the project's folder first) in an editor. */
  public static class OpenFile extends AnAction implements DumbAware {
    @Override
    public void update(AnActionEvent e) {
      e.getPresentation().setEnabled(e.getProject() != null);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      Project project = e.getProject();
      if (project == null) return;
      VirtualFile base = project.getBaseDir();
      VirtualFile file = com.intellij.openapi.fileChooser.FileChooser.chooseFile(
        new com.intellij.openapi.fileChooser.FileChooserDescriptor(true, false, false, false, false, false), parentOf(e), project, base);
      if (file != null) com.intellij.openapi.fileEditor.FileEditorManager.getInstance(project).openFile(file, true);
    }
  }

  /** Writes the changed documents and every setting (the application's and the open projects') to disk. */
  public static class SaveAll extends AnAction implements DumbAware {
    @Override
    public void actionPerformed(AnActionEvent e) {
      com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().saveAllDocuments();
      ApplicationManager.getApplication().saveAll();
    }
  }

  /** Closes the window: saves, disposes and ends the host. */
  public static class Exit extends AnAction implements DumbAware {
    @Override
    public void actionPerformed(AnActionEvent e) {
      IdeFrame frame = (IdeFrame)SwingUtilities.getAncestorOfClass(IdeFrame.class, parentOf(e));
      if (frame != null) frame.close();
      else ApplicationManager.getApplication().exit();
    }
  }

  /** Lists the notifications shown so far. */
  public static class EventLog extends AnAction implements DumbAware {
    @Override
    public void actionPerformed(AnActionEvent e) {
      NotificationsManagerImpl.getInstance().showEventLog(parentOf(e));
    }
  }

  /** The file and element of the data context, for the select-in targets. */
  static SelectInContext selectInContext(AnActionEvent e) {
    Project project = e.getProject();
    PsiElement element = CommonDataKeys.PSI_ELEMENT.getData(e.getDataContext());
    PsiFile psiFile = CommonDataKeys.PSI_FILE.getData(e.getDataContext());
    VirtualFile file = CommonDataKeys.VIRTUAL_FILE.getData(e.getDataContext());
    if (file == null && psiFile != null) file = psiFile.getVirtualFile();
    if (file == null && element != null && element.getContainingFile() != null) file = element.getContainingFile().getVirtualFile();
    if (project == null || file == null) return null;
    VirtualFile virtualFile = file;
    Object selector = element != null ? element : psiFile;
    return new SelectInContext() {
      @Override
      public Project getProject() {
        return project;
      }

      @Override
      public VirtualFile getVirtualFile() {
        return virtualFile;
      }

      @Override
      public Object getSelectorInFile() {
        return selector;
      }
    };
  }

  /** Offers the views (select-in targets) that can show the current element, and selects it in the one chosen. */
  public static class SelectIn extends AnAction implements DumbAware {
    static List<SelectInTarget> targets(SelectInContext context) {
      List<SelectInTarget> result = new ArrayList<>();
      if (context == null) return result;
      for (SelectInTarget target : SELECT_IN_TARGET.getExtensions(context.getProject())) {
        if (target.canSelect(context)) result.add(target);
      }
      result.sort((a, b) -> Float.compare(a.getWeight(), b.getWeight()));
      return result;
    }

    @Override
    public void update(AnActionEvent e) {
      e.getPresentation().setEnabled(selectInContext(e) != null);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      SelectInContext context = selectInContext(e);
      List<SelectInTarget> targets = targets(context);
      if (targets.isEmpty()) {
        JOptionPane.showMessageDialog(parentOf(e), "No view can show the element", "Select In", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      SelectInTarget target = targets.size() == 1 ? targets.get(0)
        : (SelectInTarget)JOptionPane.showInputDialog(parentOf(e), "Select in:", "Select In", JOptionPane.PLAIN_MESSAGE, null,
                                                      targets.toArray(), targets.get(0));
      if (target != null) target.selectIn(context, true);
    }
  }

  /** Asks for a name and opens the symbol chosen among those whose names contain it. */
  public static class GotoSymbol extends AnAction implements DumbAware {
    @Override
    public void update(AnActionEvent e) {
      e.getPresentation().setEnabled(e.getProject() != null);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      Project project = e.getProject();
      if (project == null) return;
      String pattern = JOptionPane.showInputDialog(parentOf(e), "Symbol name:", "Go to Symbol", JOptionPane.PLAIN_MESSAGE);
      if (pattern == null || pattern.trim().isEmpty()) return;
      List<NavigationItem> items = findItems(project, pattern.trim());
      if (items.isEmpty()) {
        JOptionPane.showMessageDialog(parentOf(e), "Nothing found for " + pattern, "Go to Symbol", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      String[] labels = new String[items.size()];
      for (int i = 0; i < labels.length; i++) {
        NavigationItem item = items.get(i);
        String location = item.getPresentation() == null ? null : item.getPresentation().getLocationString();
        labels[i] = item.getName() + (location == null ? "" : "  (" + location + ")");
      }
      Object chosen = items.size() == 1 ? labels[0]
        : JOptionPane.showInputDialog(parentOf(e), "Symbols:", "Go to Symbol", JOptionPane.PLAIN_MESSAGE, null, labels, labels[0]);
      for (int i = 0; i < labels.length; i++) {
        if (labels[i].equals(chosen)) {
          items.get(i).navigate(true);
          return;
        }
      }
    }

    /** The items of every contributor whose names contain the pattern, ignoring case. */
    public static List<NavigationItem> findItems(Project project, String pattern) {
      List<NavigationItem> result = new ArrayList<>();
      // Names are matched as a plain case-insensitive substring, and only project items are asked
      // for, because the flag passed is fixed at false. The platform's Go to Symbol matches with
      // its name matcher (camel humps, wildcards) and can include non-project items, so a pattern
      // such as "FoBa" finds "FooBar" there but nothing here.
      String lower = pattern.toLowerCase();
      for (ChooseByNameContributor contributor : ChooseByNameContributor.SYMBOL_EP_NAME.getExtensions()) {
        for (String name : contributor.getNames(project, false)) {
          if (name == null || !name.toLowerCase().contains(lower)) continue;
          for (NavigationItem item : contributor.getItemsByName(name, pattern, project, false)) {
            if (!result.contains(item)) result.add(item);
          }
        }
      }
      return result;
    }
  }

  /** Shows the documentation of the element in a popup, as the first documentation provider that knows it gives it. */
  public static class QuickDoc extends AnAction implements DumbAware {
    public static final ExtensionPointName<DocumentationProvider> DOCUMENTATION_PROVIDER = ExtensionPointName.create("com.intellij.documentationProvider");

    /**
     * Only the com.intellij.documentationProvider extensions are asked, and the element is passed
     * as its own original element. The platform also asks the language's documentation providers
     * and passes the element under the caret as the original.
     */
    public static String documentation(PsiElement element) {
      if (element == null) return null;
      for (DocumentationProvider provider : DOCUMENTATION_PROVIDER.getExtensions()) {
        String documentation = provider.generateDoc(element, element);
        if (documentation != null) return documentation;
      }
      return null;
    }

    @Override
    public void update(AnActionEvent e) {
      e.getPresentation().setEnabled(e.getProject() != null && CommonDataKeys.PSI_ELEMENT.getData(e.getDataContext()) != null);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      Project project = e.getProject();
      PsiElement element = CommonDataKeys.PSI_ELEMENT.getData(e.getDataContext());
      String documentation = documentation(element);
      if (project == null || documentation == null) return;
      DocumentationComponent component = new DocumentationComponent(DocumentationManager.getInstance(project));
      component.setText(documentation, element, true);
      JBPopup hint = JBPopupFactory.getInstance().createComponentPopupBuilder(component, component.getComponent())
        .setDimensionServiceKey(project, "javadoc.popup", false).setResizable(true).setMovable(true).setRequestFocus(true).createPopup();
      Disposer.register(hint, component);
      component.setHint(hint);
      hint.showInBestPositionFor(e.getDataContext());
    }
  }

  /** Renames what the data context holds, through the first rename handler that takes it (the host's own last). */
  public static class RenameElement extends AnAction implements DumbAware {
    /**
     * The first available handler in extension order wins, and PsiElementRenameHandler is tried
     * only after all of them. The platform instead lets the user choose when several handlers are
     * available.
     */
    static RenameHandler handler(DataContext context) {
      for (RenameHandler handler : RENAME_HANDLER.getExtensions()) {
        if (handler.isAvailableOnDataContext(context)) return handler;
      }
      PsiElementRenameHandler fallback = new PsiElementRenameHandler();
      return fallback.isAvailableOnDataContext(context) ? fallback : null;
    }

    @Override
    public void update(AnActionEvent e) {
      e.getPresentation().setEnabled(e.getProject() != null && handler(e.getDataContext()) != null);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      Project project = e.getProject();
      RenameHandler handler = handler(e.getDataContext());
      if (project == null || handler == null) return;
      handler.invoke(project, CommonDataKeys.EDITOR.getData(e.getDataContext()), CommonDataKeys.PSI_FILE.getData(e.getDataContext()), e.getDataContext());
    }
  }
}
