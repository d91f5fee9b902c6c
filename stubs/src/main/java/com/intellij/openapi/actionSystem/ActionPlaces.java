// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.actionSystem;

public abstract class ActionPlaces {
  public static final String UNKNOWN = "unknown";
  public static final String MAIN_MENU = "MainMenu";
  public static final String MAIN_TOOLBAR = "MainToolbar";
  public static final String EDITOR_POPUP = "EditorPopup";
  public static final String EDITOR_TOOLBAR = "EditorToolbar";
  public static final String EDITOR_TAB_POPUP = "EditorTabPopup";
  public static final String PROJECT_VIEW_POPUP = "ProjectViewPopup";
  public static final String PROJECT_VIEW_TOOLBAR = "ProjectViewToolbar";
  public static final String J2EE_ATTRIBUTES_VIEW_POPUP = "J2EEAttributesViewPopup";
  public static final String KEYBOARD_SHORTCUT = "keyboard shortcut";
  public static final String POPUP = "popup";
  public static final String TOOLWINDOW_TITLE = "ToolwindowTitle";
  public static final String TOOLWINDOW_POPUP = "ToolwindowPopup";

  /** A place whose name says popup (every popup place of the host and the plug-in does). */
  public static boolean isPopupPlace(String place) {
    return place != null && place.toLowerCase().contains("popup");
  }

  /** A place whose name says toolbar. */
  public static boolean isToolbarPlace(String place) {
    return place != null && place.toLowerCase().contains("toolbar");
  }

  public static boolean isMainMenuOrActionSearch(String place) {
    return MAIN_MENU.equals(place);
  }
}
