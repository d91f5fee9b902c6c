/*
 * Edits the list of extractor states kept in DatabaseSettings. A list with an add button sits on
 * the left, and a detail editor on the right shows the selected entry. Adding opens a popup of
 * copy actions. The chosen action creates a state with a unique name, which is appended and
 * selected. Selection changes reset the detail editor to the selected state. reset and apply move
 * clones between the settings and the list model, so edits in the list stay apart from the stored
 * objects until apply runs.
 */
package com.intellij.persistence.database.settings;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.run.actions.CopyAction;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.AnActionButtonRunnable;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBList;
import com.intellij.util.Consumer;
import com.intellij.util.containers.HashSet;
import com.intellij.util.text.UniqueNameGenerator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DatabaseExportPropertiesComponent {
  /**
   * Whenever the editor updates the state it shows, the list model is told that item changed, so
   * its row repaints, for example with a new name.
   */
  private final ExtractorSettingsComponent myExtractorComponent = new ExtractorSettingsComponent() {
    @Override
    protected void updateState() {
      super.updateState();
      // myState is null when no entry is selected, and then there is no row to refresh.
      if (myState == null) return;
      getExtractorsModel().contentsChanged(myState);
    }
  };

  private final JBList myExtractorList = new JBList(new CollectionListModel<DatabaseSettings.BaseState>());
  private final JPanel myPanel = new JPanel(new BorderLayout());

  public DatabaseExportPropertiesComponent() {
    myExtractorList.setVisibleRowCount(12);
    ToolbarDecorator decorator = ToolbarDecorator.createDecorator(myExtractorList);
    decorator.setAddAction(new AnActionButtonRunnable() {
      @Override
      public void run(AnActionButton button) {
        createCopyActionChooser(CopyAction.getAllCopyActions(), new Consumer<CopyAction>() {
          @Override
          public void consume(CopyAction action) {
            // Collects the names already in the list so the generated name does not repeat any of
            // them.
            Set<String> existingNames = new HashSet<String>();
            for (DatabaseSettings.BaseState o : getExtractorsModel().getItems()) {
              existingNames.add(o.name);
            }
            DatabaseSettings.BaseState state = action.createState();
            state.name = UniqueNameGenerator.generateUniqueName(action.getTemplatePresentation().getText(), existingNames);
            // The index is read before add, so it is the new item's position at the end; with 3
            // items present it is 3.
            int selectionIndex = getExtractorsModel().getSize();
            getExtractorsModel().add(state);

            myExtractorList.setSelectedIndex(selectionIndex);
            myExtractorList.ensureIndexIsVisible(selectionIndex);
          }
        }).show(button.getPreferredPopupPoint());
      }
    });

    myExtractorList.setCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList list,
                                                    Object o,
                                                    int index,
                                                    boolean isSelected,
                                                    boolean cellHasFocus) {
        super.getListCellRendererComponent(list, o, index, isSelected, cellHasFocus);


        DatabaseSettings.BaseState value = (DatabaseSettings.BaseState)o;
        // Falls back to the type when the name is null, empty or only whitespace.
        setText(StringUtil.isEmptyOrSpaces(value.name) ? value.type : value.name);

        return this;
      }
    });

    myExtractorList.addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        updateExtractorsPanel();
      }
    });

    myPanel.add(decorator.createPanel(), BorderLayout.WEST);
    myPanel.add(myExtractorComponent.getComponent(), BorderLayout.CENTER);
  }

  private static ListPopup createCopyActionChooser(List<CopyAction> actions, final Consumer<CopyAction> onActionChoosen) {
    DefaultActionGroup group = new DefaultActionGroup("", true);

    for (final CopyAction action : actions) {
      group.add(new AnAction() {
        @Override
        public void update(AnActionEvent e) {
          // Copies the action's template presentation so each popup entry shows that copy action's
          // own text.
          e.getPresentation().copyFrom(action.getTemplatePresentation());
        }

        public void actionPerformed(AnActionEvent e) {
          onActionChoosen.consume(action);
        }
      });
    }

    // The popup has no title and uses a project data context built from null; speed search lets
    // the user type to filter the entries.
    return JBPopupFactory.getInstance()
        .createActionGroupPopup(null, group, SimpleDataContext.getProjectContext(null), JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
                                true);
  }

  private void updateExtractorsPanel() {
    // getSelectedValue gives null when nothing is selected, and the editor is reset with that
    // null.
    myExtractorComponent.reset((DatabaseSettings.BaseState)myExtractorList.getSelectedValue());
  }

  private CollectionListModel<DatabaseSettings.BaseState> getExtractorsModel() {
    return (CollectionListModel<DatabaseSettings.BaseState>)myExtractorList.getModel();
  }

  public JBList getExtractorJList() {
    return myExtractorList;
  }

  public JComponent getComponent() {
    return myPanel;
  }

  public boolean isModified(DatabaseSettings settings) {
    // Relies on list equals, so order matters and each BaseState is compared with its own equals.
    return !settings.getExtractors().equals(getExtractorsModel().getItems());
  }

  public void apply(DatabaseSettings settings) {
    // The stored list is emptied first, so entries removed in the UI disappear from the settings.
    settings.getExtractors().clear();

    for (DatabaseSettings.BaseState state : getExtractorsModel().getItems()) {
      // Stores clones, so later edits in the list do not change the saved settings.
      settings.getExtractors().add(state.clone());
    }
  }

  public void reset(DatabaseSettings settings) {
    CollectionListModel<DatabaseSettings.BaseState> model = getExtractorsModel();
    // Empties the model before refilling so entries do not pile up across repeated resets.
    model.removeAll();

    for (DatabaseSettings.BaseState state : settings.getExtractors()) {
      model.add(state.clone());
    }
    // The list was rebuilt, so the detail editor is reset to whatever is selected now.
    updateExtractorsPanel();
  }
}
