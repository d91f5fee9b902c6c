// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.dnd;

import java.awt.dnd.DnDConstants;

public enum DnDAction {
  ADD(DnDConstants.ACTION_COPY),
  COPY(DnDConstants.ACTION_COPY),
  MOVE(DnDConstants.ACTION_MOVE),
  LINK(DnDConstants.ACTION_LINK);

  private final int myActionId;

  DnDAction(int actionId) {
    myActionId = actionId;
  }

  public int getActionId() {
    return myActionId;
  }

  public static DnDAction fromId(int actionId) {
    if ((actionId & DnDConstants.ACTION_MOVE) != 0) return MOVE;
    if ((actionId & DnDConstants.ACTION_LINK) != 0) return LINK;
    return COPY;
  }
}
