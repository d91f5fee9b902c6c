package com.intellij.persistence.database.view.ui;

import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.LabeledComponent;
import com.intellij.openapi.util.Ref;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.view.DatabaseColorManager;
import com.intellij.persistence.database.view.DatabaseColorManager.LocalColors;
import com.intellij.ui.ColorUtil;
import com.intellij.ui.FileColorManager;
import com.intellij.ui.TitledSeparator;
import com.intellij.ui.tabs.ColorSelectionComponent;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.containers.ContainerUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssignColorDialog extends DialogWrapper {
  private final Collection<DbElement> myElements;
  private final ColorSelectionComponent myColorComponent;
  private JPanel myMainPanel;
  private JCheckBox mySharedCheckBox;
  private JPanel myColorPlaceHolder;
  private JCheckBox mySetRecursivelyCheckBox;
  private JCheckBox myEnableColorsCheckBox;
  private JCheckBox myUseInEditorTabsCheckBox;
  private JCheckBox myUseInDatabaseViewCheckBox;
  private JCheckBox myUseInConsoleCheckBox;
  @NotNull private final Project myProject;

  public AssignColorDialog(@NotNull Project project, @NotNull Collection<DbElement> elements) {
    super(project, true);
    myProject = project;
    $$$setupUI$$$();
    setTitle("Database Color Settings");
    myElements = elements;
    myColorComponent = new ColorSelectionComponent();
    LabeledComponent<ColorSelectionComponent> panel = LabeledComponent.create(myColorComponent, "Color:");
    panel.setLabelLocation(BorderLayout.WEST);
    panel.getComponent().initDefault(FileColorManager.getInstance(project), null);
    myColorPlaceHolder.add(panel, BorderLayout.CENTER);
    setupComponents();

    init();
  }

  private void setupComponents() {
    LocalColors localColors = DatabaseColorManager.getLocalColorManager(myProject).getState();

    Ref<Boolean> sharedRef = Ref.create(false);
    String curColorName = DatabaseColorManager.getColorName(ContainerUtil.getFirstItem(myElements), sharedRef);

    myEnableColorsCheckBox.setSelected(localColors.useColors);
    myUseInEditorTabsCheckBox.setSelected(localColors.inEditorTabs);
    myUseInDatabaseViewCheckBox.setSelected(localColors.inDatabaseView);
    myUseInConsoleCheckBox.setSelected(localColors.useInConsole);
    mySharedCheckBox.setSelected(sharedRef.get());
    mySetRecursivelyCheckBox.setSelected(true);

    Color color = null;
    try {
      color = ColorUtil.fromHex(curColorName);
    }
    catch (Exception ignored) {
    }
    if (curColorName != null && color != null) {
      myColorComponent.setCustomButtonColor(color);
    }
    else {
      myColorComponent.setSelectedColor(curColorName);
    }

    myClearAction = new AbstractAction("No Color") {
      public void actionPerformed(ActionEvent e) {
        doOKAction(true);
      }
    };
  }

  @NotNull
  protected String getDimensionServiceKey() {
    String name = getClass().getName();
    assert name != null;
    return name;
  }

  public JComponent getPreferredFocusedComponent() {
    return null;
  }

  @Nullable
  protected JComponent createCenterPanel() {
    return myMainPanel;
  }

  private AbstractAction myClearAction;

  @NotNull
  protected Action[] createActions() {
    Action[] actions = {getOKAction(), getCancelAction(), myClearAction};
    assert actions != null;
    return actions;
  }

  @Override
  protected void doOKAction() {
    doOKAction(false);
  }

  private void doOKAction(boolean clear) {
    super.doOKAction();

    DatabaseColorManager<LocalColors> colorManager = DatabaseColorManager.getLocalColorManager(myProject);
    colorManager.getState().useColors = myEnableColorsCheckBox.isSelected();
    colorManager.getState().inEditorTabs = myUseInEditorTabsCheckBox.isSelected();
    colorManager.getState().inDatabaseView = myUseInDatabaseViewCheckBox.isSelected();
    colorManager.getState().useInConsole = myUseInConsoleCheckBox.isSelected();

    final String colorName = clear ? null : myColorComponent.getSelectedColorName();
    AccessToken token = ApplicationManager.getApplication().acquireWriteActionLock(getClass());
    try {
      for (DbElement element : myElements) {
        DatabaseColorManager.setColorName(element, colorName, mySetRecursivelyCheckBox.isSelected(), mySharedCheckBox.isSelected());
      }
    }
    finally {
      token.finish();
    }
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(5, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myColorPlaceHolder = new JPanel();
    myColorPlaceHolder.setLayout(new BorderLayout(0, 0));
    myMainPanel.add(myColorPlaceHolder, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                                                            null));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    mySetRecursivelyCheckBox = new JCheckBox();
    mySetRecursivelyCheckBox.setText("Set recursively");
    panel1.add(mySetRecursivelyCheckBox,
               new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                   GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    panel1.add(spacer1, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                            GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, 1, null, null, null));
    mySharedCheckBox = new JCheckBox();
    mySharedCheckBox.setText("Shared");
    panel1.add(mySharedCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                     GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                     GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer2 = new Spacer();
    myMainPanel.add(spacer2, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                                 1, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel2.putClientProperty("html.disable", Boolean.TRUE);
    myMainPanel.add(panel2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myEnableColorsCheckBox = new JCheckBox();
    myEnableColorsCheckBox.setText("Enable Database Colors");
    panel2.add(myEnableColorsCheckBox,
               new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                   GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer3 = new Spacer();
    panel2.add(spacer3, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                            GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, 1, null, null, null));
    myUseInEditorTabsCheckBox = new JCheckBox();
    myUseInEditorTabsCheckBox.setText("Use in Editor tabs");
    panel2.add(myUseInEditorTabsCheckBox,
               new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                   GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myUseInDatabaseViewCheckBox = new JCheckBox();
    myUseInDatabaseViewCheckBox.setText("Use in Database view");
    panel2.add(myUseInDatabaseViewCheckBox,
               new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                   GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myUseInConsoleCheckBox = new JCheckBox();
    myUseInConsoleCheckBox.setText("Use in Console");
    panel2.add(myUseInConsoleCheckBox,
               new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                   GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final TitledSeparator titledSeparator1 = new TitledSeparator();
    titledSeparator1.setText("Appearance Settings");
    myMainPanel.add(titledSeparator1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                          GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null,
                                                          null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

}
