// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.ui;

import javax.swing.*;
import java.awt.*;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.Date;

/** Date and time entry: one spinner over a date model; Enter in it runs the registered handler. */
public class CalendarView extends JPanel {
  private final SpinnerDateModel myModel = new SpinnerDateModel(new Date(), null, null, Calendar.SECOND);
  private final JSpinner mySpinner = new JSpinner(myModel);

  public CalendarView() {
    super(new BorderLayout());
    JPanel inner = new JPanel(new BorderLayout());
    mySpinner.setEditor(new JSpinner.DateEditor(mySpinner, "yyyy-MM-dd HH:mm:ss"));
    inner.add(mySpinner, BorderLayout.CENTER);
    add(inner, BorderLayout.CENTER);
  }

  public Date getDate() {
    commit();
    return myModel.getDate();
  }

  public void setDate(Date date) {
    myModel.setValue(date);
  }

  private void commit() {
    try {
      mySpinner.commitEdit();
    }
    catch (java.text.ParseException ignored) {
      // the text that did not parse is dropped and the last valid date stays
    }
  }

  public void registerEnterHandler(Runnable handler) {
    JComponent editor = ((JSpinner.DefaultEditor)mySpinner.getEditor()).getTextField();
    editor.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "calendarEnter");
    editor.getActionMap().put("calendarEnter", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        commit();
        handler.run();
      }
    });
  }
}
