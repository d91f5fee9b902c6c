/*
 * Four actions (Ignore, IgnoreAll, Retry and Stop) that each send one fixed execution feedback
 * value as the reply to a script error shown in the editor's error notification panel. Each
 * subclass only passes its ExecutionFeedback value to the constructor. update enables the action
 * when the context editor carries such a panel with a feedback listener. actionPerformed passes
 * the stored value to that listener.
 */
package com.intellij.persistence.run.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.persistence.run.ConsoleExecuteRequest;

public abstract class ScriptProcessAction extends DumbAwareAction {

  /**
   * The reply sent to the panel's listener. It is fixed per subclass and never changes after
   * construction.
   */
  private final ConsoleExecuteRequest.ExecutionFeedback myFeedback;

  /**
   * Ignore sends CONTINUE, not a value of its own name.
   */
  public static class Ignore extends ScriptProcessAction {
    public Ignore() {
      super(ConsoleExecuteRequest.ExecutionFeedback.CONTINUE);
    }
  }

  public static class IgnoreAll extends ScriptProcessAction {
    public IgnoreAll() {
      super(ConsoleExecuteRequest.ExecutionFeedback.IGNORE_ALL);
    }
  }

  public static class Retry extends ScriptProcessAction {
    public Retry() {
      super(ConsoleExecuteRequest.ExecutionFeedback.RETRY);
    }
  }

  public static class Stop extends ScriptProcessAction {
    public Stop() {
      super(ConsoleExecuteRequest.ExecutionFeedback.STOP);
    }
  }

  public ScriptProcessAction(ConsoleExecuteRequest.ExecutionFeedback feedback) {
    super(null, null, null);
    myFeedback = feedback;
  }

  public void update(AnActionEvent e) {
    Editor editor = CommonDataKeys.EDITOR.getData(e.getDataContext());
    boolean enabled = false;
    if (editor != null) {
      ConsoleExecuteRequest.ErrorNotificationPanel
          panel = editor.getUserData(ConsoleExecuteRequest.QL_ERROR_PANEL);
      // Both a panel and its listener are required. A panel whose listener is null leaves the
      // action disabled.
      enabled = panel != null && panel.getFeedbackListener() != null;
    }
    e.getPresentation().setEnabled(enabled);
  }

  public void actionPerformed(AnActionEvent e) {
    Editor editor = CommonDataKeys.EDITOR.getData(e.getDataContext());
    ConsoleExecuteRequest.ErrorNotificationPanel
        panel = ConsoleExecuteRequest.QL_ERROR_PANEL.get(editor);
    if (panel != null && panel.getFeedbackListener() != null) {
      panel.getFeedbackListener().run(myFeedback);
    }
  }
}
