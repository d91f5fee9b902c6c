/*
 * Opens database settings. The base action shows the settings dialog at the page with id
 * "database.main" whenever there is a project. Export instead opens the data extractor settings in
 * its own dialog. It loads the current DatabaseSettings into the component and shows the dialog.
 * Only on OK does it apply the edits back and fire a settings-changed event.
 */
package com.intellij.persistence.run.actions;

import com.intellij.ide.actions.ShowSettingsUtilImpl;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.persistence.database.settings.DatabaseExportPropertiesComponent;
import com.intellij.persistence.database.settings.DatabaseSettings;
import com.intellij.util.PlatformIcons;

import javax.swing.JList;

public class ShowPropertiesAction extends DumbAwareAction {
  public ShowPropertiesAction() {
    super(null, null, PlatformIcons.SHOW_SETTINGS_ICON);
  }

  public void update(AnActionEvent e) {
    // Without a project the action is hidden as well as disabled.
    e.getPresentation().setEnabledAndVisible(getEventProject(e) != null);
  }

  public void actionPerformed(AnActionEvent e) {
    ShowSettingsUtilImpl.showSettingsDialog(getEventProject(e), "database.main", "");
  }

  /**
   * Export overrides both methods, so the base project check does not apply. It is always enabled
   * and visible, even when getEventProject returns null.
   */
  public static class Export extends ShowPropertiesAction {
    public void update(AnActionEvent e) {
      e.getPresentation().setIcon(PlatformIcons.PROPERTIES_ICON);
      e.getPresentation().setEnabledAndVisible(true);
    }

    public void actionPerformed(AnActionEvent e) {
      final DatabaseSettings settings = DatabaseSettings.getSettings();
      final DatabaseExportPropertiesComponent component = new DatabaseExportPropertiesComponent();
      component.reset(settings);
      DialogBuilder builder = new DialogBuilder(getEventProject(e));
      // The class name keys the dialog's remembered size and position.
      builder.setDimensionServiceKey(getClass().getName());
      builder.setCenterPanel(component.getComponent());
      builder.setTitle("Data Extractors");
      builder.setHelpId("Data_Extractors_dialog");
      builder.setPreferredFocusComponent(component.getExtractorJList());
      // The first extractor is selected before the dialog is shown, so the dialog opens with an
      // entry already chosen.
      ensureExtractorPanelIsShowing(component);
      // Cancelling or closing the dialog discards the edits. The settings object is untouched
      // until apply is called.
      if (builder.show() == DialogWrapper.OK_EXIT_CODE) {
        component.apply(settings);
        DatabaseSettings.fireSettingsChanged();
      }
    }
  }

  private static void ensureExtractorPanelIsShowing(final DatabaseExportPropertiesComponent component) {
    JList list = component.getExtractorJList();
    // An empty list is left with no selection, because index 0 would not exist.
    if (list.getModel().getSize() > 0) list.setSelectedIndex(0);
  }
}
