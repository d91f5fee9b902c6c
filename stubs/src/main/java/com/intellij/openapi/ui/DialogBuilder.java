// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import javax.swing.*;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/** Puts a dialog together from a center panel and actions; with no action added, it has OK and Cancel. */
public class DialogBuilder implements Disposable {
  private final MyDialogWrapper myDialogWrapper;
  private final List<Object> myActions = new ArrayList<>();
  private JComponent myCenterPanel;
  private JComponent myNorthPanel;
  private JComponent myPreferredFocusComponent;
  private String myDimensionServiceKey;
  private String myHelpId;
  private Runnable myOkOperation;
  private Runnable myCancelOperation;
  private boolean myOkActionEnabled = true;

  public DialogBuilder(Project project) {
    myDialogWrapper = new MyDialogWrapper(project);
    Disposer.register(myDialogWrapper.getDisposable(), this);
  }

  public DialogBuilder(Component parent) {
    myDialogWrapper = new MyDialogWrapper(parent);
    Disposer.register(myDialogWrapper.getDisposable(), this);
  }

  public DialogWrapper getDialogWrapper() {
    return myDialogWrapper;
  }

  public void setTitle(String title) {
    myDialogWrapper.setTitle(title);
  }

  public void setCenterPanel(JComponent panel) {
    myCenterPanel = panel;
  }

  public void setNorthPanel(JComponent panel) {
    myNorthPanel = panel;
  }

  public void setPreferredFocusComponent(JComponent component) {
    myPreferredFocusComponent = component;
  }

  public void setDimensionServiceKey(String key) {
    myDimensionServiceKey = key;
  }

  public void setHelpId(String helpId) {
    myHelpId = helpId;
  }

  /** Disposed with the dialog; at once when the dialog is already closed. */
  public void addDisposable(Disposable disposable) {
    if (Disposer.isDisposed(this)) Disposer.dispose(disposable);
    else Disposer.register(this, disposable);
  }

  public void setOkOperation(Runnable runnable) {
    myOkOperation = runnable;
  }

  public void setCancelOperation(Runnable runnable) {
    myCancelOperation = runnable;
  }

  public void setOkActionEnabled(boolean enabled) {
    myOkActionEnabled = enabled;
    myDialogWrapper.setOKActionEnabled(enabled);
  }

  public boolean isOkActionEnabled() {
    return myOkActionEnabled;
  }

  /** Adds the OK button, which runs the OK operation if one is set, else closes with OK. */
  public void addOkAction() {
    myActions.add(StandardAction.OK);
  }

  public void addCancelAction() {
    myActions.add(StandardAction.CANCEL);
  }

  /** Adds a Close button that cancels the dialog. */
  public void addCloseButton() {
    // The platform's Close button is its OK action renamed, so it runs the OK operation and ends
    // with the OK exit code; here it cancels instead, so showAndGet gives false after Close.
    myActions.add(StandardAction.CLOSE);
  }

  public void addAction(Action action) {
    myActions.add(action);
  }

  public void removeAllActions() {
    myActions.clear();
  }

  /** Opens the (modal) dialog and returns its exit code. */
  public int show() {
    return showImpl(true);
  }

  public boolean showAndGet() {
    return show() == DialogWrapper.OK_EXIT_CODE;
  }

  public void showModal(boolean modal) {
    showImpl(modal);
  }

  public void showNotModal() {
    showImpl(false);
  }

  private int showImpl(boolean modal) {
    myDialogWrapper.setModal(modal);
    myDialogWrapper.setPreferredFocusedComponent(myPreferredFocusComponent);
    myDialogWrapper.initOnce();
    myDialogWrapper.show();
    return myDialogWrapper.getExitCode();
  }


  @Override
  public void dispose() {
  }

  private enum StandardAction { OK, CANCEL, CLOSE }

  private class MyDialogWrapper extends DialogWrapper {
    private boolean myInitDone;

    MyDialogWrapper(Project project) {
      super(project, true);
    }

    MyDialogWrapper(Component parent) {
      super(parent, true);
    }

    void initOnce() {
      if (myInitDone) return;
      myInitDone = true;
      setOKActionEnabled(myOkActionEnabled);
      init();
    }

    @Override
    protected JComponent createCenterPanel() {
      return myCenterPanel;
    }

    @Override
    protected JComponent createNorthPanel() {
      return myNorthPanel;
    }

    @Override
    protected String getDimensionServiceKey() {
      return myDimensionServiceKey;
    }

    @Override
    protected String getHelpId() {
      return myHelpId;
    }

    @Override
    protected Action[] createActions() {
      if (myActions.isEmpty()) return super.createActions();
      List<Action> actions = new ArrayList<>();
      for (Object action : myActions) {
        if (action == StandardAction.OK) actions.add(getOKAction());
        else if (action == StandardAction.CANCEL) actions.add(getCancelAction());
        else if (action == StandardAction.CLOSE) {
          Action close = new DialogWrapperAction("Close") {
            @Override
            protected void doAction(ActionEvent e) {
              doCancelAction();
            }
          };
          actions.add(close);
        }
        else actions.add((Action)action);
      }
      if (myHelpId != null) actions.add(getHelpAction());
      return actions.toArray(new Action[0]);
    }

    @Override
    protected void doOKAction() {
      if (!getOKAction().isEnabled()) return;
      if (myOkOperation != null) myOkOperation.run();
      else super.doOKAction();
    }

    @Override
    public void doCancelAction() {
      if (myCancelOperation != null) myCancelOperation.run();
      else super.doCancelAction();
    }
  }

}
