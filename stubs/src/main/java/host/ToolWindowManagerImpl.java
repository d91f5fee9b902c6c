// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowEP;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.impl.ToolWindowImpl;
import com.intellij.ui.content.Content;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.*;
import java.awt.*;
import java.util.List;
import java.util.*;

/**
 * The tool windows of a project: those the descriptors declare (toolWindow extensions, filled by
 * their factories when first shown) and those registered by code. Windows anchored at the bottom are
 * tabs below the editor area, those anchored right are tabs of the area right of it, the others are
 * tabs of the side area on the left. Showing a window selects its tab; activating it also focuses its
 * contents. A selected tab's contents are made then.
 */
public class ToolWindowManagerImpl extends ToolWindowManager implements ToolWindowImpl.Host, Disposable {
  private final Project myProject;
  private final Map<String, ToolWindowImpl> myWindows = new LinkedHashMap<>();
  private final JTabbedPane mySideTabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
  private final JTabbedPane myBottomTabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
  private final JTabbedPane myRightTabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
  private final JPanel mySideArea = new JPanel(new BorderLayout());
  private final JPanel myBottomArea = new JPanel(new BorderLayout());
  private final JPanel myRightArea = new JPanel(new BorderLayout());
  private boolean myInitialized;
  private String myActiveId;

  public ToolWindowManagerImpl(Project project) {
    myProject = project;
    mySideArea.add(mySideTabs, BorderLayout.CENTER);
    myBottomArea.add(myBottomTabs, BorderLayout.CENTER);
    myRightArea.add(myRightTabs, BorderLayout.CENTER);
    mySideArea.setVisible(false);
    myBottomArea.setVisible(false);
    myRightArea.setVisible(false);
    mySideArea.setPreferredSize(new Dimension(320, 400));
    myBottomArea.setPreferredSize(new Dimension(600, 260));
    myRightArea.setPreferredSize(new Dimension(320, 400));
    for (JTabbedPane tabs : new JTabbedPane[]{mySideTabs, myBottomTabs, myRightTabs}) {
      tabs.addChangeListener(e -> {
        for (ToolWindowImpl window : myWindows.values()) {
          if (window.getComponent() == tabs.getSelectedComponent()) window.getContentManager();
        }
      });
    }
  }

  /** The side area on the left (tool windows anchored left or top). */
  public JComponent getComponent() {
    ensureInitialized();
    return mySideArea;
  }

  /** The area right of the editors (tool windows anchored right). */
  public JComponent getRightComponent() {
    ensureInitialized();
    return myRightArea;
  }

  /** The area below the editors (tool windows anchored at the bottom). */
  public JComponent getBottomComponent() {
    ensureInitialized();
    return myBottomArea;
  }

  /** Registers the tool windows of the toolWindow extensions whose condition holds. */
  private void ensureInitialized() {
    if (myInitialized) return;
    myInitialized = true;
    ComponentManagerImpl area = (ComponentManagerImpl)myProject;
    for (ToolWindowEP ep : ToolWindowEP.EP_NAME.getExtensions()) {
      if (ep.id == null || ep.factoryClass == null || myWindows.containsKey(ep.id)) continue;
      if (ep.conditionClass != null) {
        @SuppressWarnings("unchecked") Condition<Project> condition = (Condition<Project>)area.instantiate(ComponentManagerImpl.loadClass(ep.conditionClass));
        if (!condition.value(myProject)) continue;
      }
      ToolWindowFactory factory = (ToolWindowFactory)area.instantiate(ComponentManagerImpl.loadClass(ep.factoryClass));
      if (!factory.shouldBeAvailable(myProject)) continue;
      ToolWindowImpl window = register(ep.id, ep.canCloseContents, ToolWindowAnchor.fromText(ep.anchor == null ? "left" : ep.anchor));
      if (ep.icon != null) window.setIcon(ActionManagerImpl.loadIcon(ep.icon));
      factory.init(window);
      window.setContentFactory(factory);
    }
    for (JTabbedPane tabs : new JTabbedPane[]{mySideTabs, myRightTabs}) {
      if (tabs.getTabCount() > 0) tabs.setSelectedIndex(0);
      // the first tab was selected when it was added, before its factory was set
      for (ToolWindowImpl window : myWindows.values()) {
        if (window.getComponent() == tabs.getSelectedComponent()) window.getContentManager();
      }
    }
  }

  private ToolWindowImpl register(String id, boolean canCloseContent, ToolWindowAnchor anchor) {
    if (myWindows.containsKey(id)) throw new IllegalArgumentException("tool window with id " + id + " is already registered");
    ToolWindowImpl window = new ToolWindowImpl(myProject, id, anchor, canCloseContent, this);
    myWindows.put(id, window);
    addTab(window);
    return window;
  }

  private JTabbedPane tabsOf(ToolWindowImpl window) {
    // A window anchored at the top lands among the left-side tabs here, whereas the platform gives
    // top-anchored tool windows their own place above the editors.
    return window.getAnchor() == ToolWindowAnchor.BOTTOM ? myBottomTabs : window.getAnchor() == ToolWindowAnchor.RIGHT ? myRightTabs : mySideTabs;
  }

  private void addTab(ToolWindowImpl window) {
    JTabbedPane tabs = tabsOf(window);
    tabs.addTab(window.getStripeTitle(), window.getIcon(), window.getComponent());
    updateAreas();
  }

  private void removeTab(ToolWindowImpl window) {
    mySideTabs.remove(window.getComponent());
    myBottomTabs.remove(window.getComponent());
    myRightTabs.remove(window.getComponent());
    updateAreas();
  }

  private void updateAreas() {
    mySideArea.setVisible(mySideTabs.getTabCount() > 0);
    myBottomArea.setVisible(myBottomTabs.getTabCount() > 0);
    myRightArea.setVisible(myRightTabs.getTabCount() > 0);
    for (JComponent area : new JComponent[]{mySideArea, myBottomArea, myRightArea}) {
      Container parent = area.getParent();
      if (parent instanceof JSplitPane && area == myRightArea) {
        // The area on the right keeps its width; the editors take the rest.
        JSplitPane split = (JSplitPane)parent;
        if (split.getWidth() > 0) split.setDividerLocation(Math.max(0, split.getWidth() - split.getDividerSize() - area.getPreferredSize().width));
      }
      else if (parent instanceof JSplitPane) {
        ((JSplitPane)parent).resetToPreferredSizes();
      }
      if (parent != null) {
        parent.revalidate();
        parent.repaint();
      }
    }
  }

  // ---- ToolWindowImpl.Host

  @Override
  public void show(ToolWindowImpl window, boolean activate, @Nullable Runnable runnable) {
    if (!myWindows.containsValue(window)) return;
    JTabbedPane tabs = tabsOf(window);
    if (tabs.indexOfComponent(window.getComponent()) < 0) addTab(window);
    tabs.setSelectedComponent(window.getComponent());
    if (activate) {
      myActiveId = window.getId();
      window.focusContent();
    }
    if (runnable != null) SwingUtilities.invokeLater(runnable);
  }

  /** A hidden window's tab goes away until it is shown again. */
  @Override
  public void hide(ToolWindowImpl window) {
    // The platform keeps a hidden tool window's stripe button so the user can reopen it from
    // there; here nothing of the window stays on screen, and only a call to show brings its tab
    // back.
    removeTab(window);
    if (window.getId().equals(myActiveId)) myActiveId = null;
  }

  @Override
  public boolean isVisible(ToolWindowImpl window) {
    JTabbedPane tabs = tabsOf(window);
    return tabs.indexOfComponent(window.getComponent()) >= 0 && tabs.getSelectedComponent() == window.getComponent();
  }

  @Override
  public boolean isActive(ToolWindowImpl window) {
    if (!isVisible(window)) return false;
    Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    return focused != null ? SwingUtilities.isDescendingFrom(focused, window.getComponent()) : window.getId().equals(myActiveId);
  }

  @Override
  public void presentationChanged(ToolWindowImpl window) {
    boolean wasShown = mySideTabs.indexOfComponent(window.getComponent()) >= 0 || myBottomTabs.indexOfComponent(window.getComponent()) >= 0
                       || myRightTabs.indexOfComponent(window.getComponent()) >= 0;
    removeTab(window);
    if (wasShown && window.isAvailable()) addTab(window);
  }

  // ---- ToolWindowManager

  @NotNull
  @Override
  public ToolWindow registerToolWindow(@NotNull String id, boolean canCloseContent, @NotNull ToolWindowAnchor anchor) {
    ensureInitialized();
    return register(id, canCloseContent, anchor);
  }

  @NotNull
  @Override
  public ToolWindow registerToolWindow(@NotNull String id, boolean canCloseContent, @NotNull ToolWindowAnchor anchor, boolean secondary) {
    // The secondary flag is ignored: the window gets a tab like any other with its anchor, while
    // the platform puts it in the secondary group of that side's stripe.
    return registerToolWindow(id, canCloseContent, anchor);
  }

  @NotNull
  @Override
  public ToolWindow registerToolWindow(@NotNull String id, boolean canCloseContent, @NotNull ToolWindowAnchor anchor, @NotNull Disposable parentDisposable) {
    ToolWindow window = registerToolWindow(id, canCloseContent, anchor);
    Disposer.register(parentDisposable, () -> unregisterToolWindow(id));
    return window;
  }

  @NotNull
  @Override
  public ToolWindow registerToolWindow(@NotNull String id, boolean canCloseContent, @NotNull ToolWindowAnchor anchor, @NotNull Disposable parentDisposable, boolean canWorkInDumbMode) {
    // The dumb-mode flag is ignored, so the window's contents stay usable while indexing runs; the
    // platform covers a window that cannot work in dumb mode until indexing ends.
    return registerToolWindow(id, canCloseContent, anchor, parentDisposable);
  }

  @NotNull
  @Override
  public ToolWindow registerToolWindow(@NotNull String id, @NotNull JComponent component, @NotNull ToolWindowAnchor anchor) {
    ToolWindow window = registerToolWindow(id, false, anchor);
    Content content = window.getContentManager().getFactory().createContent(component, "", false);
    window.getContentManager().addContent(content);
    return window;
  }

  @Override
  public void unregisterToolWindow(@NotNull String id) {
    ToolWindowImpl window = myWindows.remove(id);
    if (window == null) return;
    removeTab(window);
    window.dispose();
  }

  @Nullable
  @Override
  public ToolWindow getToolWindow(String id) {
    ensureInitialized();
    return myWindows.get(id);
  }

  @NotNull
  @Override
  public String[] getToolWindowIds() {
    ensureInitialized();
    return myWindows.keySet().toArray(new String[0]);
  }

  @Nullable
  @Override
  public String getActiveToolWindowId() {
    for (ToolWindowImpl window : myWindows.values()) {
      if (isActive(window)) return window.getId();
    }
    return null;
  }

  @Override
  public void activateEditorComponent() {
    myActiveId = null;
    com.intellij.openapi.editor.Editor editor = FileEditorManager.getInstance(myProject).getSelectedTextEditor();
    if (editor != null) SwingUtilities.invokeLater(() -> editor.getContentComponent().requestFocusInWindow());
  }

  @Override
  public void invokeLater(@NotNull Runnable runnable) {
    SwingUtilities.invokeLater(runnable);
  }

  @Override
  public void dispose() {
    for (String id : new ArrayList<>(myWindows.keySet())) unregisterToolWindow(id);
  }
}
