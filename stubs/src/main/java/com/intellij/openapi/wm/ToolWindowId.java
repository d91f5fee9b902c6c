// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.wm;

public interface ToolWindowId {
  String COMMANDER = "Commander";
  String MESSAGES_WINDOW = "Messages";
  String PROJECT_VIEW = "Project";
  String STRUCTURE_VIEW = "Structure";
  String FAVORITES_VIEW = "Favorites";
  String ANT_BUILD = "Ant Build";
  String DEBUG = "Debug";
  String RUN = "Run";
  String FIND = "Find";
  String TODO_VIEW = "TODO";
  String INSPECTION = "Inspection";
  String DOCUMENTATION = "Documentation";
}
