// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.actionSystem;

/** Ids of host actions. */
public interface IdeActions {
  String ACTION_EDITOR_DUPLICATE = "EditorDuplicate";
  String ACTION_GOTO_DECLARATION = "GotoDeclaration";
  String ACTION_FIND_USAGES = "FindUsages";
  String ACTION_QUICK_JAVADOC = "QuickJavaDoc";
  String ACTION_FILE_STRUCTURE_POPUP = "FileStructurePopup";
  String ACTION_NEW_ELEMENT = "NewElement";
  String GROUP_MAIN_MENU = "MainMenu";
}
