// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.popup.list;

import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.ListSeparator;
import com.intellij.ui.ErrorLabel;

import javax.swing.*;
import java.awt.*;

/** Renders an item of a list popup: the separator above it, the item component, an arrow when it has a substep. */
public class PopupListElementRenderer implements ListCellRenderer {
  protected final ListPopupImpl myPopup;
  protected ErrorLabel myTextLabel;
  protected final JComponent myComponent;
  private final JPanel myRendererComponent = new JPanel(new BorderLayout());
  private final JPanel mySeparatorPanel = new JPanel(new BorderLayout());
  private final JLabel mySeparatorLabel = new JLabel();
  /**
   * The arrow is plain label text here and keeps one look, while the platform sets an arrow icon
   * that changes with selection.
   */
  private final JLabel myNextStepLabel = new JLabel("\u25b8");
  private final JPanel myItemPanel = new JPanel(new BorderLayout());

  public PopupListElementRenderer(ListPopupImpl popup) {
    myPopup = popup;
    myComponent = createItemComponent();
    mySeparatorLabel.setForeground(Color.GRAY);
    mySeparatorLabel.setFont(mySeparatorLabel.getFont().deriveFont(mySeparatorLabel.getFont().getSize2D() - 1));
    mySeparatorPanel.add(mySeparatorLabel, BorderLayout.WEST);
    mySeparatorPanel.add(new JSeparator(), BorderLayout.CENTER);
    mySeparatorPanel.setOpaque(false);
    myItemPanel.add(myComponent, BorderLayout.CENTER);
    myItemPanel.add(myNextStepLabel, BorderLayout.EAST);
    myItemPanel.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
    myRendererComponent.add(mySeparatorPanel, BorderLayout.NORTH);
    myRendererComponent.add(myItemPanel, BorderLayout.CENTER);
    myRendererComponent.setOpaque(false);
  }

  protected JComponent createItemComponent() {
    myTextLabel = new ErrorLabel();
    return myTextLabel;
  }

  @SuppressWarnings("unchecked")
  protected void customizeComponent(JList list, Object value, boolean isSelected) {
    ListPopupStep step = myPopup.getListStep();
    if (myTextLabel == null) return;
    myTextLabel.setText(step.getTextFor(value));
    myTextLabel.setIcon(step.getIconFor(value));
    myTextLabel.setEnabled(step.isSelectable(value));
  }

  @Override
  @SuppressWarnings("unchecked")
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    ListPopupStep step = myPopup.getListStep();
    Color bg = isSelected ? list.getSelectionBackground() : list.getBackground();
    Color fg = isSelected ? list.getSelectionForeground() : list.getForeground();
    myItemPanel.setBackground(bg);
    myComponent.setBackground(bg);
    myComponent.setForeground(fg);
    if (myTextLabel != null) {
      myTextLabel.setForeground(fg);
      myTextLabel.setFont(list.getFont());
    }
    customizeComponent(list, value, isSelected);
    ListSeparator separator = step.getSeparatorAbove(value);
    mySeparatorPanel.setVisible(separator != null);
    if (separator != null) mySeparatorLabel.setText(separator.getText() == null || separator.getText().isEmpty() ? "" : separator.getText() + " ");
    myNextStepLabel.setVisible(step.hasSubstep(value));
    myNextStepLabel.setForeground(fg);
    return myRendererComponent;
  }
}
