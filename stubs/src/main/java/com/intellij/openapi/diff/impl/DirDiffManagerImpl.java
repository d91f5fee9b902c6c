// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.diff.impl;

import com.intellij.ide.diff.*;
import com.intellij.openapi.actionSystem.*;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.diff.DirDiffManager;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.*;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import java.awt.*;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.*;
import java.util.List;

/**
 * Compares two trees: children are matched by name; containers on both sides are compared inside,
 * leaves by their contents (or size, or time). The window lists the rows (source, difference,
 * target) under a toolbar of the settings' extra actions.
 */
public class DirDiffManagerImpl extends DirDiffManager {
  private static final Logger LOG = Logger.getInstance(DirDiffManagerImpl.class);

  private final Project myProject;

  public DirDiffManagerImpl(Project project) {
    myProject = project;
  }

  @Override
  public boolean canShow(@NotNull DiffElement dir1, @NotNull DiffElement dir2) {
    return dir1.isContainer() && dir2.isContainer();
  }

  @NotNull
  @Override
  public DirDiffModel createDiffModel(@NotNull DiffElement dir1, @NotNull DiffElement dir2, @NotNull DirDiffSettings settings) {
    Model model = new Model(dir1, dir2, settings);
    model.reloadModel();
    return model;
  }

  static class Element implements DirDiffElement {
    private final DiffType myType;
    private DirDiffOperation myOperation;
    private final DiffElement mySource;
    private final DiffElement myTarget;
    private final String myPath;

    Element(DiffType type, DiffElement source, DiffElement target, String path) {
      myType = type;
      mySource = source;
      myTarget = target;
      myPath = path;
      myOperation = type == DiffType.SOURCE ? DirDiffOperation.COPY_TO
                    : type == DiffType.TARGET ? DirDiffOperation.COPY_FROM
                    : type == DiffType.CHANGED ? DirDiffOperation.MERGE
                    : type == DiffType.EQUAL ? DirDiffOperation.EQUAL : DirDiffOperation.NONE;
    }

    @Override
    public DiffType getType() {
      return myType;
    }

    @Nullable
    @Override
    public DirDiffOperation getOperation() {
      return myOperation;
    }

    @Override
    public void setOperation(@Nullable DirDiffOperation operation) {
      myOperation = operation;
    }

    @Nullable
    @Override
    public DiffElement getSource() {
      return mySource;
    }

    @Nullable
    @Override
    public DiffElement getTarget() {
      return myTarget;
    }

    @Override
    public String getName() {
      return mySource != null ? mySource.getName() : myTarget != null ? myTarget.getName() : myPath;
    }

    @Override
    public String getPath() {
      return myPath;
    }

    @Override
    public String toString() {
      return myType + " " + myPath;
    }
  }

  static class Model implements DirDiffModel {
    private final DiffElement mySource;
    private final DiffElement myTarget;
    private final DirDiffSettings mySettings;
    private List<Element> myElements = new ArrayList<>();

    Model(DiffElement source, DiffElement target, DirDiffSettings settings) {
      mySource = source;
      myTarget = target;
      mySettings = settings;
    }

    @Override
    public List<? extends DirDiffElement> getElements() {
      return myElements;
    }

    @Override
    public DiffElement getSourceDir() {
      return mySource;
    }

    @Override
    public DiffElement getTargetDir() {
      return myTarget;
    }

    @Override
    public DirDiffSettings getSettings() {
      return mySettings;
    }

    @Override
    public void reloadModel() {
      List<Element> elements = new ArrayList<>();
      try {
        // The whole comparison runs on the calling thread before reloadModel returns, whereas the
        // host's model reloads in the background and fills its rows in as they are found.
        compare(mySource, myTarget, "", elements);
      }
      catch (IOException e) {
        LOG.warn("comparison failed: " + e.getMessage());
        elements.add(new Element(DiffType.ERROR, mySource, myTarget, e.getMessage()));
      }
      myElements = elements;
    }

    private void compare(DiffElement source, DiffElement target, String path, List<Element> out) throws IOException {
      Map<String, DiffElement> sources = byName(source.getChildren());
      Map<String, DiffElement> targets = byName(target.getChildren());
      Set<String> names = new TreeSet<>(sources.keySet());
      names.addAll(targets.keySet());
      for (String name : names) {
        DiffElement s = sources.get(name), t = targets.get(name);
        String childPath = path.isEmpty() ? name : path + source.getSeparator() + name;
        if (t == null) {
          if (mySettings.showNewOnSource) out.add(new Element(DiffType.SOURCE, s, null, childPath));
        }
        else if (s == null) {
          if (mySettings.showNewOnTarget) out.add(new Element(DiffType.TARGET, null, t, childPath));
        }
        else if (s.isContainer() && t.isContainer()) {
          compare(s, t, childPath, out);
        }
        else if (same(s, t)) {
          if (mySettings.showEqual) out.add(new Element(DiffType.EQUAL, s, t, childPath));
        }
        else if (mySettings.showDifferent) {
          out.add(new Element(DiffType.CHANGED, s, t, childPath));
        }
      }
    }

    private static Map<String, DiffElement> byName(DiffElement[] children) {
      Map<String, DiffElement> result = new LinkedHashMap<>();
      if (children != null) for (DiffElement child : children) result.put(child.getName(), child);
      return result;
    }

    private boolean same(DiffElement s, DiffElement t) throws IOException {
      if (s.isContainer() != t.isContainer()) return false;
      switch (mySettings.compareMode) {
        case SIZE:
          return s.getSize() == t.getSize();
        case TIMESTAMP:
          return s.getSize() == t.getSize() && s.getTimeStamp() == t.getTimeStamp();
        default:
          return Arrays.equals(s.getContent(), t.getContent());
      }
    }
  }

  @Override
  public void showDiff(@NotNull DiffElement dir1, @NotNull DiffElement dir2, DirDiffSettings settings, @Nullable Runnable onWindowClose) {
    DirDiffSettings s = settings != null ? settings : new DirDiffSettings();
    DirDiffModel model = createDiffModel(dir1, dir2, s);
    // The comparison always opens in a modeless dialog holding a plain table, whereas the host
    // shows its own directory diff panel in a frame or a dialog.
    JDialog window = new JDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), Dialog.ModalityType.MODELESS);
    window.setTitle(dir1.getPresentablePath() + " vs " + dir2.getPresentablePath());
    RowsModel rows = new RowsModel(model);
    JTable table = new JTable(rows);
    table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
      @Override
      public Component getTableCellRendererComponent(JTable t, Object value, boolean selected, boolean focused, int row, int column) {
        Component c = super.getTableCellRendererComponent(t, value, selected, focused, row, column);
        if (!selected) {
          DiffType type = model.getElements().get(row).getType();
          c.setBackground(type == DiffType.SOURCE ? new Color(0xBA, 0xEE, 0xBA) : type == DiffType.TARGET ? new Color(0xCB, 0xCB, 0xCB)
                          : type == DiffType.CHANGED ? new Color(0xCA, 0xD9, 0xFA) : Color.WHITE);
        }
        return c;
      }
    });
    JPanel panel = new DataPanel();
    DefaultActionGroup group = new DefaultActionGroup();
    group.add(new AnAction("Refresh") {
      @Override
      public void actionPerformed(AnActionEvent e) {
        model.reloadModel();
        rows.fireTableDataChanged();
      }
    });
    for (AnAction action : s.extraActions) {
      if (action instanceof DirDiffModelHolder) ((DirDiffModelHolder)action).setModel(model);
      group.add(action);
    }
    ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar("DirDiff", group, true);
    toolbar.setTargetComponent(panel);
    panel.add(toolbar.getComponent(), BorderLayout.NORTH);
    panel.add(new JScrollPane(table), BorderLayout.CENTER);
    window.setContentPane(panel);
    window.setSize(900, 600);
    window.setLocationRelativeTo(window.getOwner());
    window.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        if (onWindowClose != null) onWindowClose.run();
      }
    });
    window.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    window.setVisible(true);
  }

  private class DataPanel extends JPanel implements DataProvider {
    DataPanel() {
      super(new BorderLayout());
    }

    @Override
    public Object getData(String dataId) {
      return CommonDataKeys.PROJECT.is(dataId) ? myProject : null;
    }
  }

  private static class RowsModel extends AbstractTableModel {
    private final DirDiffModel myModel;

    RowsModel(DirDiffModel model) {
      myModel = model;
    }

    @Override
    public int getRowCount() {
      return myModel.getElements().size();
    }

    @Override
    public int getColumnCount() {
      return 3;
    }

    @Override
    public String getColumnName(int column) {
      return column == 0 ? myModel.getSourceDir().getPresentablePath() : column == 2 ? myModel.getTargetDir().getPresentablePath() : "";
    }

    @Override
    public Object getValueAt(int row, int column) {
      DirDiffElement element = myModel.getElements().get(row);
      if (column == 1) {
        switch (element.getType()) {
          case SOURCE: return "\u2192";
          case TARGET: return "\u2190";
          case CHANGED: return "\u2260";
          case EQUAL: return "=";
          default: return element.getType().toString();
        }
      }
      DiffElement side = column == 0 ? element.getSource() : element.getTarget();
      return side == null ? "" : element.getPath();
    }
  }
}
