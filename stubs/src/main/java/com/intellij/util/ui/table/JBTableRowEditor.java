// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.ui.table;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import java.awt.BorderLayout;

/** The editor a {@link JBListTable} shows in place of a row: a panel of the row's fields. */
public abstract class JBTableRowEditor extends JPanel {
  protected JBTableRowEditor() {
    super(new BorderLayout());
  }

  /** Builds the editor's content; called once before the editor is shown. */
  public abstract void prepareEditor(javax.swing.JTable table, int row);

  public JComponent[] getFocusableComponents() {
    return new JComponent[0];
  }

  public JComponent getPreferredFocusedComponent() {
    JComponent[] components = getFocusableComponents();
    return components.length == 0 ? null : components[0];
  }

  /** The light etched frame drawn round a row editor. */
  public static class LightEtchedBorder extends EtchedBorder {
    public LightEtchedBorder() {
      super(EtchedBorder.LOWERED);
    }
  }
}
