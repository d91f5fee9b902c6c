// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight.hint;

/** The host's hints; what the plug-in uses of it is the marker of actions that leave hints open. */
public class HintManagerImpl {
  /** Running an action that implements this does not close the open hint or value popup. */
  public interface ActionToIgnore {
  }
}
