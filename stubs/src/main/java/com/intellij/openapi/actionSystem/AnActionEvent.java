// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import java.awt.event.InputEvent;

/** One update or perform of an action: where, in which data context, with which presentation. */
public class AnActionEvent {
  private final InputEvent myInputEvent;
  private final DataContext myDataContext;
  private final String myPlace;
  private final Presentation myPresentation;
  private final ActionManager myActionManager;
  private final int myModifiers;

  public AnActionEvent(InputEvent inputEvent, DataContext dataContext, String place, Presentation presentation,
                       ActionManager actionManager, int modifiers) {
    myInputEvent = inputEvent;
    // A null data context becomes the empty context in this stub, whereas the platform declares
    // this parameter not-null.
    myDataContext = dataContext == null ? DataContext.EMPTY_CONTEXT : dataContext;
    myPlace = place;
    myPresentation = presentation;
    myActionManager = actionManager;
    myModifiers = modifiers;
  }

  public static AnActionEvent createFromAnAction(AnAction action, InputEvent event, String place, DataContext dataContext) {
    int modifiers = event == null ? 0 : event.getModifiers();
    return new AnActionEvent(event, dataContext, place, action.getTemplatePresentation().clone(), ActionManager.getInstance(), modifiers);
  }

  public static AnActionEvent createFromDataContext(String place, Presentation presentation, DataContext dataContext) {
    return new AnActionEvent(null, dataContext, place, presentation == null ? new Presentation() : presentation, ActionManager.getInstance(), 0);
  }

  public InputEvent getInputEvent() {
    return myInputEvent;
  }

  public Project getProject() {
    return getData(CommonDataKeys.PROJECT);
  }

  public DataContext getDataContext() {
    return myDataContext;
  }

  public <T> T getData(DataKey<T> key) {
    return key.getData(myDataContext);
  }

  public <T> T getRequiredData(DataKey<T> key) {
    T data = getData(key);
    if (data == null) throw new IllegalStateException("no " + key + " in the data context");
    return data;
  }

  public String getPlace() {
    return myPlace;
  }

  public Presentation getPresentation() {
    return myPresentation;
  }

  public int getModifiers() {
    return myModifiers;
  }

  public ActionManager getActionManager() {
    return myActionManager;
  }

  public boolean isFromActionToolbar() {
    return ActionPlaces.isToolbarPlace(myPlace);
  }

  public boolean isFromContextMenu() {
    return ActionPlaces.isPopupPlace(myPlace);
  }
}
