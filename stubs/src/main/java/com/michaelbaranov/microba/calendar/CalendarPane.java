// Stands in for the Microba date-picker library's calendar pane, which no registry serves: written from the plug-in's callers, plain.
package com.michaelbaranov.microba.calendar;

import javax.swing.*;
import java.awt.*;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A month view: arrows to go to the previous and next month, a button per day, and optional Today
 * and None buttons. Choosing a day (or Today, or None for no date) sets the date and fires an action
 * event to the listeners.
 */
public class CalendarPane extends JPanel {
  private final List<ActionListener> myListeners = new ArrayList<>();
  private final JLabel myMonthLabel = new JLabel("", SwingConstants.CENTER);
  private final JPanel myDaysPanel = new JPanel();
  private final JButton myTodayButton = new JButton("Today");
  private final JButton myNoneButton = new JButton("None");
  private final Calendar myShown = Calendar.getInstance();
  private Date myDate = new Date();
  private boolean myShowNumberOfWeek;
  private boolean myStripTime = true;

  public CalendarPane() {
    super(new BorderLayout(0, 4));
    setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    JButton previous = new JButton("<");
    JButton next = new JButton(">");
    previous.addActionListener(e -> { myShown.add(Calendar.MONTH, -1); rebuild(); });
    next.addActionListener(e -> { myShown.add(Calendar.MONTH, 1); rebuild(); });
    JPanel header = new JPanel(new BorderLayout());
    header.add(previous, BorderLayout.WEST);
    header.add(myMonthLabel, BorderLayout.CENTER);
    header.add(next, BorderLayout.EAST);
    add(header, BorderLayout.NORTH);
    add(myDaysPanel, BorderLayout.CENTER);
    JPanel footer = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
    myTodayButton.addActionListener(e -> choose(keepTime(new Date())));
    myNoneButton.addActionListener(e -> choose(null));
    footer.add(myTodayButton);
    footer.add(myNoneButton);
    add(footer, BorderLayout.SOUTH);
    rebuild();
  }

  public Date getDate() {
    return myDate;
  }

  /**
   * The library's pane treats the date as a vetoable, bound property, but this setter never throws
   * the declared PropertyVetoException and notifies no listener; only choosing a day, Today or
   * None reaches the action listeners.
   */
  public void setDate(Date date) throws PropertyVetoException {
    myDate = date;
    if (date != null) myShown.setTime(date);
    rebuild();
  }

  public void setShowNoneButton(boolean show) {
    myNoneButton.setVisible(show);
  }

  public void setShowTodayButton(boolean show) {
    myTodayButton.setVisible(show);
  }

  public void setShowNumberOfWeek(boolean show) {
    myShowNumberOfWeek = show;
    rebuild();
  }

  public void setStripTime(boolean stripTime) {
    myStripTime = stripTime;
  }

  /** The pane has no text being typed, so there is nothing to commit or revert. */
  public void commitOrRevert() {
  }

  public void addActionListener(ActionListener listener) {
    myListeners.add(listener);
  }

  public void removeActionListener(ActionListener listener) {
    myListeners.remove(listener);
  }

  /** A day chosen on the pane: the time of day of the current date is kept unless time is stripped. */
  private Date keepTime(Date day) {
    Calendar result = Calendar.getInstance();
    result.setTime(day);
    if (myStripTime) {
      result.set(Calendar.HOUR_OF_DAY, 0);
      result.set(Calendar.MINUTE, 0);
      result.set(Calendar.SECOND, 0);
      result.set(Calendar.MILLISECOND, 0);
    }
    else if (myDate != null) {
      Calendar time = Calendar.getInstance();
      time.setTime(myDate);
      for (int field : new int[]{Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND}) result.set(field, time.get(field));
    }
    return result.getTime();
  }

  private void choose(Date date) {
    myDate = date;
    if (date != null) myShown.setTime(date);
    rebuild();
    ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "dateChanged");
    for (ActionListener listener : new ArrayList<>(myListeners)) listener.actionPerformed(event);
  }

  private void rebuild() {
    myMonthLabel.setText(new SimpleDateFormat("MMMM yyyy").format(myShown.getTime()));
    int columns = myShowNumberOfWeek ? 8 : 7;
    myDaysPanel.removeAll();
    myDaysPanel.setLayout(new GridLayout(0, columns, 1, 1));
    Calendar first = (Calendar)myShown.clone();
    first.set(Calendar.DAY_OF_MONTH, 1);
    int firstDayOfWeek = first.getFirstDayOfWeek();
    String[] names = new DateFormatSymbols().getShortWeekdays();
    if (myShowNumberOfWeek) myDaysPanel.add(new JLabel("#", SwingConstants.CENTER));
    for (int i = 0; i < 7; i++) myDaysPanel.add(new JLabel(names[(firstDayOfWeek - 1 + i) % 7 + 1], SwingConstants.CENTER));
    Calendar day = (Calendar)first.clone();
    int offset = (day.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
    day.add(Calendar.DAY_OF_MONTH, -offset);
    Calendar selected = null;
    if (myDate != null) {
      selected = Calendar.getInstance();
      selected.setTime(myDate);
    }
    for (int week = 0; week < 6; week++) {
      if (myShowNumberOfWeek) myDaysPanel.add(new JLabel(String.valueOf(day.get(Calendar.WEEK_OF_YEAR)), SwingConstants.CENTER));
      for (int i = 0; i < 7; i++) {
        Date date = day.getTime();
        JButton button = new JButton(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
        button.setMargin(new Insets(1, 1, 1, 1));
        button.setEnabled(day.get(Calendar.MONTH) == myShown.get(Calendar.MONTH));
        if (selected != null && day.get(Calendar.YEAR) == selected.get(Calendar.YEAR) &&
            day.get(Calendar.DAY_OF_YEAR) == selected.get(Calendar.DAY_OF_YEAR)) {
          button.setFont(button.getFont().deriveFont(Font.BOLD));
        }
        button.addActionListener(e -> choose(keepTime(date)));
        myDaysPanel.add(button);
        day.add(Calendar.DAY_OF_MONTH, 1);
      }
    }
    myDaysPanel.revalidate();
    myDaysPanel.repaint();
  }
}
