// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.content.impl;

import com.intellij.execution.ui.layout.ViewContext;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.content.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.*;
import java.awt.*;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds contents in order and shows them: one content as it is, several as tabs (closeable ones with
 * a close button). Subclasses may lay the contents out otherwise (see {@link #layoutContents}).
 */
public class ContentManagerImpl implements ContentManager {
  protected final List<Content> myContents = new ArrayList<>();
  private final List<ContentManagerListener> myListeners = new CopyOnWriteArrayList<>();
  private final List<DataProvider> myDataProviders = new CopyOnWriteArrayList<>();
  private final boolean myCanCloseContents;
  private final ViewPanel myPanel = new ViewPanel();
  private Content mySelected;
  private ActionGroup myTabPopupActions;
  private boolean myDisposed;
  private boolean myRebuilding;

  public ContentManagerImpl(boolean canCloseContents) {
    myCanCloseContents = canCloseContents;
  }

  /** The view; it provides the selected content and what the added data providers give. */
  private class ViewPanel extends JPanel implements DataProvider {
    ViewPanel() {
      super(new BorderLayout());
    }

    @Override
    public Object getData(String dataId) {
      if (ViewContext.CONTENT_KEY.is(dataId)) return mySelected == null ? null : new Content[]{mySelected};
      for (DataProvider provider : myDataProviders) {
        Object data = provider.getData(dataId);
        if (data != null) return data;
      }
      return null;
    }
  }

  @Override
  public void addContent(@NotNull Content content) {
    addContent(content, -1);
  }

  @Override
  public void addContent(@NotNull Content content, int order) {
    if (myContents.contains(content)) return;
    int index = order < 0 || order > myContents.size() ? myContents.size() : order;
    myContents.add(index, content);
    if (content instanceof ContentImpl) ((ContentImpl)content).setManager(this);
    if (mySelected == null) mySelected = content;
    rebuild();
    ContentManagerEvent event = new ContentManagerEvent(this, content, index, ContentManagerEvent.ContentOperation.add);
    for (ContentManagerListener listener : myListeners) listener.contentAdded(event);
  }

  @Override
  public boolean removeContent(@NotNull Content content, boolean dispose) {
    int index = myContents.indexOf(content);
    if (index < 0) return false;
    ContentManagerEvent query = new ContentManagerEvent(this, content, index, ContentManagerEvent.ContentOperation.remove);
    // Listeners cannot stop the removal here, because the query event has no way to be consumed;
    // the platform manager checks whether the query was consumed and then keeps the content.
    for (ContentManagerListener listener : myListeners) listener.contentRemoveQuery(query);
    myContents.remove(index);
    if (content instanceof ContentImpl) ((ContentImpl)content).setManager(null);
    boolean wasSelected = mySelected == content;
    if (wasSelected) mySelected = myContents.isEmpty() ? null : myContents.get(Math.min(index, myContents.size() - 1));
    rebuild();
    ContentManagerEvent event = new ContentManagerEvent(this, content, index, ContentManagerEvent.ContentOperation.remove);
    for (ContentManagerListener listener : myListeners) listener.contentRemoved(event);
    if (wasSelected && mySelected != null) fireSelectionChanged(mySelected);
    if (dispose) Disposer.dispose(content);
    return true;
  }

  @Override
  public void removeAllContents(boolean dispose) {
    for (Content content : getContents()) removeContent(content, dispose);
  }

  @Override
  public void setSelectedContent(@NotNull Content content) {
    setSelectedContent(content, false, false);
  }

  @Override
  public void setSelectedContent(@NotNull Content content, boolean requestFocus) {
    setSelectedContent(content, requestFocus, false);
  }

  @Override
  public void setSelectedContent(@NotNull Content content, boolean requestFocus, boolean forcedFocus) {
    if (!myContents.contains(content)) return;
    boolean changed = mySelected != content;
    mySelected = content;
    selectInView(content);
    if (changed) fireSelectionChanged(content);
    if (requestFocus) {
      JComponent focus = content.getPreferredFocusableComponent();
      if (focus != null) SwingUtilities.invokeLater(focus::requestFocusInWindow);
    }
  }

  @Override
  public ActionCallback setSelectedContentCB(@NotNull Content content, boolean requestFocus) {
    setSelectedContent(content, requestFocus);
    // The callback is already done when it is returned, since selection here is synchronous; the
    // platform's callback can complete later.
    return new ActionCallback.Done();
  }

  private void fireSelectionChanged(Content content) {
    // Each change gives listeners one event, naming only the newly selected content, with an
    // undefined operation; the platform sends a remove event for the content left and an add event
    // for the one selected.
    ContentManagerEvent event = new ContentManagerEvent(this, content, myContents.indexOf(content));
    for (ContentManagerListener listener : myListeners) listener.selectionChanged(event);
  }

  /** The view tells that the user selected a content. */
  protected void selectedInView(Content content) {
    if (myRebuilding || content == null || content == mySelected) return;
    mySelected = content;
    fireSelectionChanged(content);
  }

  @Nullable
  @Override
  public Content getSelectedContent() {
    return mySelected;
  }

  @NotNull
  @Override
  public Content[] getSelectedContents() {
    return mySelected == null ? new Content[0] : new Content[]{mySelected};
  }

  @NotNull
  @Override
  public List<Content> getContents() {
    return new ArrayList<>(myContents);
  }

  @Nullable
  @Override
  public Content getContent(int index) {
    return index >= 0 && index < myContents.size() ? myContents.get(index) : null;
  }

  @Nullable
  @Override
  public Content getContent(JComponent component) {
    for (Content content : myContents) {
      if (content.getComponent() == component) return content;
    }
    return null;
  }

  @Nullable
  @Override
  public Content findContent(String displayName) {
    for (Content content : myContents) {
      if (displayName != null && displayName.equals(content.getDisplayName())) return content;
    }
    return null;
  }

  @Override
  public int getContentCount() {
    return myContents.size();
  }

  @Override
  public int getIndexOfContent(Content content) {
    return myContents.indexOf(content);
  }

  @Override
  public boolean isSelected(@NotNull Content content) {
    return mySelected == content;
  }

  @Override
  public void addContentManagerListener(@NotNull ContentManagerListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void removeContentManagerListener(@NotNull ContentManagerListener listener) {
    myListeners.remove(listener);
  }

  @Override
  public void addDataProvider(@NotNull DataProvider provider) {
    myDataProviders.add(provider);
  }

  @NotNull
  @Override
  public JComponent getComponent() {
    return myPanel;
  }

  /** The actions a right click on a tab offers (about that tab's content). */
  public void setTabPopupActions(@Nullable ActionGroup actions) {
    myTabPopupActions = actions;
  }

  @Override
  public boolean isDisposed() {
    return myDisposed;
  }

  @NotNull
  @Override
  public ContentFactory getFactory() {
    return ContentFactory.SERVICE.getInstance();
  }

  @Override
  public void dispose() {
    myDisposed = true;
    for (Content content : getContents()) {
      myContents.remove(content);
      if (content instanceof ContentImpl) ((ContentImpl)content).setManager(null);
      Disposer.dispose(content);
    }
    mySelected = null;
  }

  // ---- the view

  /** A content's title, icon or flags changed. */
  void contentChanged(Content content) {
    rebuild();
  }

  private final List<TabArea> myAreas = new ArrayList<>();

  protected final void rebuild() {
    Runnable rebuild = () -> {
      myRebuilding = true;
      try {
        myAreas.clear();
        myPanel.removeAll();
        layoutContents(myPanel, new ArrayList<>(myContents));
        if (mySelected != null) selectInView(mySelected);
        myPanel.revalidate();
        myPanel.repaint();
      }
      finally {
        myRebuilding = false;
      }
    };
    if (SwingUtilities.isEventDispatchThread()) rebuild.run();
    else SwingUtilities.invokeLater(rebuild);
  }

  /** Puts the contents into the panel: one as it is, several as tabs. */
  protected void layoutContents(JPanel panel, List<Content> contents) {
    if (contents.size() == 1) {
      panel.add(wrap(contents.get(0)), BorderLayout.CENTER);
    }
    else if (!contents.isEmpty()) {
      panel.add(createTabArea(contents, JTabbedPane.TOP).getComponent(), BorderLayout.CENTER);
    }
  }

  /** A content's component in a panel that tells the actions inside which content they are in. */
  protected JComponent wrap(Content content) {
    JPanel wrapper = new ContentPanel(content);
    if (content.getComponent() != null) wrapper.add(content.getComponent(), BorderLayout.CENTER);
    return wrapper;
  }

  private static class ContentPanel extends JPanel implements DataProvider {
    private final Content myContent;

    ContentPanel(Content content) {
      super(new BorderLayout());
      myContent = content;
    }

    @Override
    public Object getData(String dataId) {
      return ViewContext.CONTENT_KEY.is(dataId) ? new Content[]{myContent} : null;
    }
  }

  private void selectInView(Content content) {
    for (TabArea area : myAreas) area.select(content);
  }

  /** Tabs for some of the contents; selecting one selects its content. */
  protected TabArea createTabArea(List<Content> contents, int placement) {
    TabArea area = new TabArea(contents, placement);
    myAreas.add(area);
    return area;
  }

  protected class TabArea {
    private final JTabbedPane myTabs;
    private final List<Content> myAreaContents;

    TabArea(List<Content> contents, int placement) {
      myAreaContents = contents;
      myTabs = new JTabbedPane(placement, JTabbedPane.SCROLL_TAB_LAYOUT);
      for (Content content : contents) {
        JComponent wrapper = wrap(content);
        myTabs.addTab(content.getTabName(), content.getIcon(), wrapper, content.getDescription());
        myTabs.setTabComponentAt(myTabs.getTabCount() - 1, header(content, wrapper));
      }
      myTabs.addChangeListener(e -> {
        int index = myTabs.getSelectedIndex();
        if (index >= 0 && index < myAreaContents.size()) selectedInView(myAreaContents.get(index));
      });
    }

    public JComponent getComponent() {
      return myTabs;
    }

    void select(Content content) {
      int index = myAreaContents.indexOf(content);
      if (index >= 0 && myTabs.getSelectedIndex() != index) myTabs.setSelectedIndex(index);
    }

    private JComponent header(Content content, JComponent wrapper) {
      JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
      header.setOpaque(false);
      String title = content.getTabName() + (content.isPinned() ? " \u2022" : "");
      JLabel label = new JLabel(title, content.getIcon(), SwingConstants.LEFT);
      label.setToolTipText(content.getDescription());
      label.addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          if (SwingUtilities.isMiddleMouseButton(e) && myCanCloseContents && content.isCloseable()) removeContent(content, true);
          else setSelectedContent(content);
          popup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
          popup(e);
        }

        private void popup(MouseEvent e) {
          if (!e.isPopupTrigger() || myTabPopupActions == null) return;
          ActionPopupMenu menu = ActionManager.getInstance().createActionPopupMenu("TabPopup", myTabPopupActions);
          menu.setTargetComponent(wrapper);
          menu.getComponent().show(e.getComponent(), e.getX(), e.getY());
        }
      });
      header.add(label);
      if (myCanCloseContents && content.isCloseable()) {
        JButton close = new JButton("\u00d7");
        close.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        close.setContentAreaFilled(false);
        close.setFocusable(false);
        close.setToolTipText("Close");
        close.addActionListener(e -> removeContent(content, true));
        header.add(close);
      }
      return header;
    }
  }
}
