// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.actions;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.EditorMouseEvent;
import com.intellij.openapi.editor.event.EditorMouseListener;

import java.awt.event.MouseEvent;

public class EditorActionUtil {
  /** Shows the registered action group as the editor's context menu on a popup click. */
  public static EditorMouseListener createEditorPopupHandler(final String groupId) {
    return new EditorMouseListener() {
      private void handle(EditorMouseEvent e) {
        MouseEvent mouseEvent = e.getMouseEvent();
        if (!mouseEvent.isPopupTrigger() || e.isConsumed()) return;
        AnAction group = ActionManager.getInstance().getAction(groupId);
        if (!(group instanceof ActionGroup)) return;
        Editor editor = e.getEditor();
        ActionPopupMenu menu = ActionManager.getInstance().createActionPopupMenu(ActionPlaces.EDITOR_POPUP, (ActionGroup)group);
        menu.setTargetComponent(editor.getContentComponent());
        menu.getComponent().show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
        e.consume();
      }

      @Override
      public void mousePressed(EditorMouseEvent e) {
        handle(e);
      }

      @Override
      public void mouseReleased(EditorMouseEvent e) {
        handle(e);
      }
    };
  }
}
