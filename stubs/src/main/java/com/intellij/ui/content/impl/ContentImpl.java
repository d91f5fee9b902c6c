// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.content.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import javax.swing.JComponent;

public class ContentImpl extends UserDataHolderBase implements Content {
  private JComponent myComponent;
  private JComponent myPreferredFocusable;
  private String myDisplayName;
  private String myTabName;
  private Icon myIcon;
  private String myDescription;
  private Disposable myDisposer;
  private boolean myCloseable = true;
  private boolean myPinnable;
  private boolean myPinned;
  private final boolean myLockable;
  private ContentManager myManager;
  private boolean myDisposed;

  public ContentImpl(JComponent component, String displayName, boolean isLockable) {
    myComponent = component;
    myDisplayName = displayName;
    myLockable = isLockable;
  }

  /** Set by the manager that holds the content (null when it is removed). */
  public void setManager(ContentManager manager) {
    myManager = manager;
  }

  /**
   * Only a holding ContentManagerImpl hears of a change, and it rebuilds its whole view; unlike
   * the platform content, this stub fires no property change events to listeners.
   */
  private void changed() {
    if (myManager instanceof ContentManagerImpl) ((ContentManagerImpl)myManager).contentChanged(this);
  }

  @Override
  public JComponent getComponent() {
    return myComponent;
  }

  @Override
  public void setComponent(JComponent component) {
    myComponent = component;
    changed();
  }

  @Nullable
  @Override
  public JComponent getPreferredFocusableComponent() {
    return myPreferredFocusable != null ? myPreferredFocusable : myComponent;
  }

  @Override
  public void setPreferredFocusableComponent(JComponent component) {
    myPreferredFocusable = component;
  }

  @Override
  public String getDisplayName() {
    return myDisplayName;
  }

  @Override
  public void setDisplayName(String displayName) {
    myDisplayName = displayName;
    changed();
  }

  @Override
  public String getTabName() {
    return myTabName != null ? myTabName : myDisplayName;
  }

  @Override
  public void setTabName(String tabName) {
    myTabName = tabName;
    changed();
  }

  @Override
  public Icon getIcon() {
    return myIcon;
  }

  @Override
  public void setIcon(Icon icon) {
    myIcon = icon;
    changed();
  }

  @Override
  public String getDescription() {
    return myDescription;
  }

  @Override
  public void setDescription(String description) {
    myDescription = description;
    changed();
  }

  @Nullable
  @Override
  public Disposable getDisposer() {
    return myDisposer;
  }

  @Override
  public void setDisposer(Disposable disposer) {
    myDisposer = disposer;
  }

  @Override
  public boolean isCloseable() {
    return myCloseable;
  }

  @Override
  public void setCloseable(boolean closeable) {
    myCloseable = closeable;
    changed();
  }

  @Override
  public boolean isPinnable() {
    return myPinnable || myLockable;
  }

  @Override
  public void setPinnable(boolean pinnable) {
    myPinnable = pinnable;
  }

  @Override
  public boolean isPinned() {
    return myPinned;
  }

  @Override
  public void setPinned(boolean pinned) {
    myPinned = pinned;
    changed();
  }

  @Override
  public boolean isSelected() {
    return myManager != null && myManager.isSelected(this);
  }

  @Override
  public boolean isValid() {
    return myManager != null && !myDisposed;
  }

  @Nullable
  @Override
  public ContentManager getManager() {
    return myManager;
  }

  @Override
  public void dispose() {
    myDisposed = true;
    if (myDisposer != null) Disposer.dispose(myDisposer);
  }

  @Override
  public String toString() {
    return "Content " + myDisplayName;
  }
}
