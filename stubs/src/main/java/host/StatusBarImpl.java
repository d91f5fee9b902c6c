// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.CustomStatusBarWidget;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarInfo;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.ex.StatusBarEx;
import com.intellij.openapi.wm.impl.status.TextPanel;
import com.intellij.util.Consumer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.*;
import java.awt.*;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.*;
import java.util.List;

/**
 * The status bar of a project's window: the information line (set directly, or published on the
 * project's bus to StatusBar.Info.TOPIC) and the widgets, placed by their anchors ("before X",
 * "after X", else last). A custom widget shows its own component; another shows its text or icon
 * presentation.
 */
public class StatusBarImpl implements StatusBarEx {
  private static final Map<Project, StatusBarImpl> ourInstances = new WeakHashMap<>();

  private final Project myProject;
  private final JPanel myComponent = new JPanel(new BorderLayout());
  private final JLabel myInfoLabel = new JLabel(" ");
  private final JPanel myWidgetsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
  private final Map<String, StatusBarWidget> myWidgets = new LinkedHashMap<>();
  private final Map<String, JComponent> myWidgetComponents = new HashMap<>();
  private final List<String> myOrder = new ArrayList<>();
  private String myInfo;

  public static synchronized StatusBarImpl getInstance(@NotNull Project project) {
    return ourInstances.computeIfAbsent(project, StatusBarImpl::new);
  }

  private StatusBarImpl(Project project) {
    myProject = project;
    myInfoLabel.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
    myComponent.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
    myComponent.add(myInfoLabel, BorderLayout.CENTER);
    myComponent.add(myWidgetsPanel, BorderLayout.EAST);
    project.getMessageBus().connect(project).subscribe(StatusBar.Info.TOPIC, new StatusBarInfo() {
      @Override
      public void setInfo(String text) {
        StatusBarImpl.this.setInfo(text);
      }

      @Override
      public String getInfo() {
        return myInfo;
      }
    });
  }

  public JComponent getComponent() {
    return myComponent;
  }

  @Nullable
  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public void setInfo(String text) {
    myInfo = text;
    Runnable set = () -> myInfoLabel.setText(text == null || text.isEmpty() ? " " : text);
    if (SwingUtilities.isEventDispatchThread()) set.run();
    else SwingUtilities.invokeLater(set);
  }

  @Override
  public String getInfo() {
    return myInfo;
  }

  // ---- widgets

  @Override
  public void addWidget(@NotNull StatusBarWidget widget) {
    addWidget(widget, "");
  }

  @Override
  public void addWidget(@NotNull StatusBarWidget widget, @NotNull String anchor) {
    String id = widget.ID();
    if (myWidgets.containsKey(id)) removeWidget(id);
    myWidgets.put(id, widget);
    JComponent component = widget instanceof CustomStatusBarWidget ? ((CustomStatusBarWidget)widget).getComponent() : new PresentationComponent(widget);
    myWidgetComponents.put(id, component);
    myOrder.add(position(anchor), id);
    widget.install(this);
    layoutWidgets();
    updateWidget(id);
  }

  /** Where an anchor ("before X", "after X") puts a widget among the present ones. */
  private int position(String anchor) {
    String[] parts = anchor.trim().split("\\s+", 2);
    if (parts.length == 2) {
      int index = myOrder.indexOf(parts[1]);
      if (index >= 0) return parts[0].equalsIgnoreCase("before") ? index : index + 1;
    }
    return myOrder.size();
  }

  @Override
  public void addWidget(@NotNull StatusBarWidget widget, @NotNull Disposable parentDisposable) {
    addWidget(widget, "", parentDisposable);
  }

  @Override
  public void addWidget(@NotNull StatusBarWidget widget, @NotNull String anchor, @NotNull Disposable parentDisposable) {
    addWidget(widget, anchor);
    String id = widget.ID();
    Disposer.register(parentDisposable, () -> {
      if (myWidgets.get(id) == widget) removeWidget(id);
    });
  }

  @Override
  public void removeWidget(@NotNull String id) {
    StatusBarWidget widget = myWidgets.remove(id);
    myWidgetComponents.remove(id);
    myOrder.remove(id);
    if (widget == null) return;
    layoutWidgets();
    Disposer.dispose(widget);
  }

  @Override
  public void updateWidget(@NotNull String id) {
    JComponent component = myWidgetComponents.get(id);
    if (component instanceof PresentationComponent) ((PresentationComponent)component).update();
    if (component != null) {
      component.revalidate();
      component.repaint();
    }
  }

  @Override
  public void updateWidgets() {
    for (String id : new ArrayList<>(myOrder)) updateWidget(id);
    myComponent.revalidate();
    myComponent.repaint();
  }

  @Nullable
  @Override
  public StatusBarWidget getWidget(String id) {
    return myWidgets.get(id);
  }

  private void layoutWidgets() {
    myWidgetsPanel.removeAll();
    for (String id : myOrder) myWidgetsPanel.add(myWidgetComponents.get(id));
    myWidgetsPanel.revalidate();
    myWidgetsPanel.repaint();
  }

  /** Shows a widget's text or icon presentation; a click goes to its click consumer. */
  private static class PresentationComponent extends TextPanel {
    private final StatusBarWidget myWidget;
    private Icon myIcon;

    PresentationComponent(StatusBarWidget widget) {
      myWidget = widget;
      setBorder(StatusBarWidget.WidgetBorder.INSTANCE);
      addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          StatusBarWidget.WidgetPresentation presentation = myWidget.getPresentation(StatusBarWidget.PlatformType.DEFAULT);
          Consumer<MouseEvent> consumer = presentation == null ? null : presentation.getClickConsumer();
          if (consumer != null) consumer.consume(e);
        }
      });
    }

    void update() {
      StatusBarWidget.WidgetPresentation presentation = myWidget.getPresentation(StatusBarWidget.PlatformType.DEFAULT);
      // Only text and icon presentations give content here; a multiple-values presentation, which
      // the platform shows as its selected value with a popup on click, leaves the earlier text in
      // place in this stub.
      if (presentation instanceof StatusBarWidget.TextPresentation) setText(((StatusBarWidget.TextPresentation)presentation).getText());
      myIcon = presentation instanceof StatusBarWidget.IconPresentation ? ((StatusBarWidget.IconPresentation)presentation).getIcon() : null;
      setToolTipText(presentation == null ? null : presentation.getTooltipText());
    }

    @Override
    protected void paintComponent(Graphics g) {
      if (myIcon != null) myIcon.paintIcon(this, g, getInsets().left, (getHeight() - myIcon.getIconHeight()) / 2);
      else super.paintComponent(g);
    }

    @Override
    public Dimension getPreferredSize() {
      if (myIcon == null) return super.getPreferredSize();
      Insets insets = getInsets();
      return new Dimension(myIcon.getIconWidth() + insets.left + insets.right, myIcon.getIconHeight() + insets.top + insets.bottom);
    }
  }
}
