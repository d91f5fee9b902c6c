// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.actionSystem;

import java.util.List;

/** Chooses, among the actions bound to one shortcut, those that should run first in the given context. */
public interface ActionPromoter {
  List<AnAction> promote(List<AnAction> actions, DataContext context);
}
