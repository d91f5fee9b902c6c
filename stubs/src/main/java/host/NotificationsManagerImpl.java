// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.notification.*;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import javax.swing.*;
import javax.swing.event.HyperlinkEvent;
import java.awt.*;
import java.util.ArrayList;
import java.util.List;

/**
 * Records every notification (the event log, which tests read through getNotifications()) and shows
 * those of balloon groups (and of unknown groups) in a small window at the bottom right of the active
 * window: it closes itself after ten seconds unless the group is sticky or the notification
 * important, and closes when the notification expires. Log-only groups are only recorded. Nothing is
 * shown without a display or in unit test mode.
 */
public class NotificationsManagerImpl {
  private static final NotificationsManagerImpl ourInstance = new NotificationsManagerImpl();

  /** A recorded notification and the project it was for (null for none). */
  public static class Entry {
    public final Notification notification;
    public final Project project;

    Entry(Notification notification, Project project) {
      this.notification = notification;
      this.project = project;
    }
  }

  private final List<Entry> myLog = new ArrayList<>();
  private final List<JWindow> myBalloons = new ArrayList<>();

  public static NotificationsManagerImpl getInstance() {
    return ourInstance;
  }

  public void notify(Notification notification, Project project) {
    synchronized (myLog) {
      myLog.add(new Entry(notification, project));
    }
    NotificationGroup group = NotificationGroup.findRegisteredGroup(notification.getGroupId());
    NotificationDisplayType type = group == null ? NotificationDisplayType.BALLOON : group.getDisplayType();
    if (type == NotificationDisplayType.NONE || GraphicsEnvironment.isHeadless()) return;
    if (ApplicationManager.getApplication() != null && ApplicationManager.getApplication().isUnitTestMode()) return;
    // A TOOL_WINDOW group gets the same corner balloon as BALLOON here, unlike the IntelliJ
    // Platform, which shows it at the group's tool window.
    boolean sticky = type == NotificationDisplayType.STICKY_BALLOON || notification.isImportant();
    SwingUtilities.invokeLater(() -> showBalloon(notification, sticky));
  }

  public List<Entry> getEntries() {
    synchronized (myLog) {
      return new ArrayList<>(myLog);
    }
  }

  public List<Notification> getNotifications() {
    List<Notification> result = new ArrayList<>();
    for (Entry e : getEntries()) result.add(e.notification);
    return result;
  }

  public void clear() {
    synchronized (myLog) {
      myLog.clear();
    }
  }

  private void showBalloon(Notification notification, boolean sticky) {
    if (notification.isExpired()) return;
    Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    if (owner == null) {
      for (Window w : Window.getWindows()) if (w.isShowing() && w instanceof Frame) owner = w;
    }
    JWindow balloon = new JWindow(owner);
    JPanel panel = new JPanel(new BorderLayout(6, 4));
    Color border = notification.getType() == NotificationType.ERROR ? Color.RED.darker()
                   : notification.getType() == NotificationType.WARNING ? Color.ORANGE.darker() : Color.GRAY;
    panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(border, 2), BorderFactory.createEmptyBorder(6, 8, 6, 8)));
    JLabel title = new JLabel(notification.getTitle().isEmpty() ? notification.getGroupId() : notification.getTitle());
    title.setFont(title.getFont().deriveFont(Font.BOLD));
    JButton close = new JButton("\u00d7");
    close.setMargin(new Insets(0, 4, 0, 4));
    JPanel north = new JPanel(new BorderLayout());
    north.setOpaque(false);
    north.add(title, BorderLayout.CENTER);
    north.add(close, BorderLayout.EAST);
    JEditorPane content = new JEditorPane("text/html", "<html><body>" + notification.getContent() + "</body></html>");
    content.setEditable(false);
    content.setOpaque(false);
    content.addHyperlinkListener(e -> {
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && notification.getListener() != null) {
        notification.getListener().hyperlinkUpdate(notification, e);
      }
    });
    panel.add(north, BorderLayout.NORTH);
    // Actions added to the notification get no link in this stub's balloon, unlike the IntelliJ
    // Platform, which shows them as links below the content.
    panel.add(content, BorderLayout.CENTER);
    balloon.getContentPane().add(panel);
    balloon.pack();
    Dimension size = balloon.getSize();
    balloon.setSize(Math.min(Math.max(size.width, 260), 420), Math.min(size.height, 240));
    Runnable hide = () -> SwingUtilities.invokeLater(() -> {
      balloon.dispose();
      myBalloons.remove(balloon);
    });
    close.addActionListener(e -> hide.run());
    notification.whenExpired(hide);
    Rectangle bounds = owner != null ? owner.getBounds() : new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
    int y = bounds.y + bounds.height - 40;
    for (JWindow b : myBalloons) y -= b.getHeight() + 6;
    balloon.setLocation(bounds.x + bounds.width - balloon.getWidth() - 20, y - balloon.getHeight());
    myBalloons.add(balloon);
    balloon.setVisible(true);
    if (!sticky) {
      Timer timer = new Timer(10000, e -> hide.run());
      timer.setRepeats(false);
      timer.start();
    }
  }

  /** A dialog listing the recorded notifications, newest last. */
  public void showEventLog(Component parent) {
    DefaultListModel<String> model = new DefaultListModel<>();
    for (Entry e : getEntries()) {
      Notification n = e.notification;
      model.addElement(String.format("%tT  %s  %s: %s", n.getTimestamp(), n.getType(), n.getTitle(),
                                     n.getContent().replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim()));
    }
    JList<String> list = new JList<>(model);
    JScrollPane pane = new JScrollPane(list);
    pane.setPreferredSize(new Dimension(700, 300));
    JOptionPane.showMessageDialog(parent, pane, "Event Log", JOptionPane.PLAIN_MESSAGE);
  }
}
