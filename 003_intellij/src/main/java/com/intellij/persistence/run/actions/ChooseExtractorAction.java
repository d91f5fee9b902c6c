/*
 * Toolbar button that shows a shortened name of the current copy format and opens a popup to
 * choose another. update enables it when both a project and a table result panel are present,
 * writes the short name as its text and blanks its icons. The button component is read back from
 * the presentation's customComponent client property. actionPerformed opens a speed-search popup
 * built from ChooserGroup, whose toggle children cover each action from
 * CopyAction.getCopyActions(). Choosing one stores its state name in the project's properties
 * under Console.TableResult.DefaultCopyAction and refreshes all toolbars immediately.
 */
package com.intellij.persistence.run.actions;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ui.configuration.actions.IconWithTextAction;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.run.ui.TableResultPanel;
import com.intellij.psi.codeStyle.NameUtil;
import com.intellij.util.ui.EmptyIcon;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChooseExtractorAction extends IconWithTextAction implements DumbAware {

  @Override
  public JComponent createCustomComponent(Presentation presentation) {
    final JComponent component = super.createCustomComponent(presentation);

    // The insets of a default checkbox give the text button checkbox-like padding, and capping the
    // maximum size at the preferred size keeps the layout from growing it.
    final Insets insets = new JCheckBox().getInsets();
    component.setBorder(new EmptyBorder(insets));
    component.setMaximumSize(component.getPreferredSize());

    return component;
  }

  @Override
  public void update(AnActionEvent e) {
    final Project project = getEventProject(e);
    final TableResultPanel resultPanel = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());
    final boolean enabled = project != null && resultPanel != null;
    Presentation presentation = e.getPresentation();
    presentation.setEnabledAndVisible(enabled);
    if (enabled) {
      final ActionButton button = (ActionButton)e.getPresentation().getClientProperty("customComponent");
      // The parent is revalidated only when updateText reports a changed text, so the toolbar lays
      // out again for the new width rather than on every update.
      if (updateText(CopyAction.getCurrentCopyActionName(project), presentation, "")) {
        if (button != null) {
          ((JComponent)button.getParent()).revalidate();
        }
      }
      if (button != null) {
        // The tooltip carries the template text while the button face shows only the shortened
        // name.
        button.setToolTipText(getTemplatePresentation().getText());
      }
      // Both the normal and disabled icons are the zero-size empty icon, so the button shows text
      // only.
      presentation.setDisabledIcon(EmptyIcon.ICON_0);
      presentation.setIcon(EmptyIcon.ICON_0);
    }
  }

  /**
   * Spaces and hyphens become underscores before splitting into words. The name is reduced to the
   * first word, plus a hyphen and the upper-cased first letter of the second word when there is
   * one. It is then cut to 10 characters with an ellipsis when longer and prefixed. Returns true
   * when the result differs from the previous text.
   */
  private static boolean updateText(String name, Presentation presentation, String prefix) {
    String[] words = NameUtil.splitNameIntoWords(name.replaceAll("(?:\\s|\\-)+", "_"));
    // For example, words Comma and Separated give Comma-S, while a single word is kept whole
    // before the length cut.
    name = words.length > 1 ? (words[0] + "-" + StringUtil.toUpperCase(words[1].charAt(0))) : words[0];
    String oldText = presentation.getText();
    String newText = prefix + StringUtil.first(name, 10, true);
    presentation.setText(newText);
    return !Comparing.equal(oldText, newText);
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    final Project project = getEventProject(e);
    if (project == null) return;
    TableResultPanel resultPanel = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());
    final JComponent button = (JComponent)e.getPresentation().getClientProperty("customComponent");
    if (resultPanel == null) {
      return;
    }


    // actionPerformed only reaches this point with a non-null project and panel.
    ChooserGroup actionGroup = new ChooserGroup();
    final JBPopup popup = JBPopupFactory.getInstance().createActionGroupPopup(null, actionGroup, e.getDataContext(),
                                                                              JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
                                                                              true);
    // When no custom component is stored in the presentation, the popup is placed using the data
    // context instead of under the button.
    if (button != null) {
      popup.showUnderneathOf(button);
    }
    else {
      popup.showInBestPositionFor(e.getDataContext());
    }
  }

  /**
   * Popup content: one toggle per copy action, followed by a separator and the shared copy
   * settings action.
   */
  public static class ChooserGroup extends ActionGroup {
    @Override
    public void update(AnActionEvent e) {
      final Project project = getEventProject(e);
      if (project == null) return;

      // Uses the same shortening as the toolbar button, prefixed with the group's template text
      // and a colon.
      updateText(CopyAction.getCurrentCopyActionName(project), e.getPresentation(), getTemplatePresentation().getText() + ": ");
    }

    @Override
    @NotNull
    public AnAction[] getChildren(@Nullable final AnActionEvent e) {
      final Project project = getEventProject(e);
      if (project == null) return EMPTY_ARRAY;
      final String currentSelection = CopyAction.getCurrentCopyActionName(project);

      final List<CopyAction> copyActions = CopyAction.getCopyActions();
      // The two extra slots hold the separator and the settings action added after the loop.
      final List<AnAction> children = new ArrayList<>(copyActions.size() + 2);
      // only the first action matching the current name is shown as selected
      boolean hasSelection = false;
      for (final CopyAction action : copyActions) {
        final String text = action.getTemplatePresentation().getText();
        final boolean selected = !hasSelection && Comparing.equal(currentSelection, text);
        hasSelection = hasSelection || selected;
        // Each toggle captures its selected flag when the children are built, so isSelected
        // returns that snapshot instead of re-reading storage.
        AnAction child = new ToggleAction(text) {
          @Override
          public boolean isDumbAware() {
            return true;
          }

          @Override
          public boolean isSelected(AnActionEvent e) {
            return selected;
          }

          @Override
          public void setSelected(AnActionEvent e, boolean state) {
            PropertiesComponent storage = PropertiesComponent.getInstance(project);
            // The stored value is the name from the action's createState. The toolbar refresh
            // right after re-runs updates so buttons, including this one, pick up the change
            // immediately.
            String name = action.createState().name;
            storage.setValue("Console.TableResult.DefaultCopyAction", name);
            ActionToolbarImpl.updateAllToolbarsImmediately();
          }
        };
        children.add(child);
      }
      children.add(Separator.getInstance());
      children.add(ActionManager.getInstance().getAction("Console.TableResult.Copy.Settings"));

      return children.toArray(new AnAction[children.size()]);
    }
  }
}
