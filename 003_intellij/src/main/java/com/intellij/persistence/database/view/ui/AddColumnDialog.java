/*
 * Column dialog offering only OK and Cancel, which closes with exit code 0.
 */
package com.intellij.persistence.database.view.ui;

import com.intellij.persistence.database.psi.DbColumnElement;
import com.intellij.persistence.database.psi.DbTableElement;

import javax.swing.Action;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddColumnDialog extends AbstractColumnDialog {

  public AddColumnDialog(@NotNull DbTableElement table, @Nullable DbColumnElement column) {
    super(table, column);
  }

  /**
   * The dialog stays open while OK is disabled, that is, while the name or type is blank or the
   * SQL failed to build.
   */
  protected void doAction() {
    processDoNotAskOnOk(0);
    if (getOKAction().isEnabled()) {
      close(0);
    }
  }

  @NotNull
  protected Action[] createActions() {
    return new Action[] {getOKAction(), getCancelAction()};
  }
}
