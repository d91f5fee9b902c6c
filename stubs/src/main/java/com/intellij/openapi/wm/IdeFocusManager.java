// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ActionCallback;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.KeyboardFocusManager;

/** Moves the keyboard focus; requests are made on the event thread, after pending events. */
public class IdeFocusManager {
  private static final IdeFocusManager ourInstance = new IdeFocusManager();

  public static IdeFocusManager getInstance(@Nullable Project project) {
    return ourInstance;
  }

  public static IdeFocusManager findInstanceByComponent(@Nullable Component component) {
    return ourInstance;
  }

  public static IdeFocusManager findInstance() {
    return ourInstance;
  }

  public static IdeFocusManager getGlobalInstance() {
    return ourInstance;
  }

  @NotNull
  public ActionCallback requestFocus(@Nullable Component c, boolean forced) {
    ActionCallback callback = new ActionCallback();
    if (c == null) {
      callback.setRejected();
      return callback;
    }
    SwingUtilities.invokeLater(() -> {
      if (c.isShowing()) {
        c.requestFocusInWindow();
        callback.setDone();
      }
      else {
        callback.setRejected();
      }
    });
    return callback;
  }

  /** Runs the runnable once the pending events (focus changes among them) are handled. */
  public void doWhenFocusSettlesDown(@NotNull Runnable runnable) {
    SwingUtilities.invokeLater(runnable);
  }

  @Nullable
  public Component getFocusOwner() {
    return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
  }
}
