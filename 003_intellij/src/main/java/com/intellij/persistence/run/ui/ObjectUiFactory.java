/*
 * Builds Swing renderers, editors and row comparators for the columns of a database result grid,
 * choosing each by the JDBC type code that DefaultValuesExtractor.guessJdbcType returns for the
 * column. A static block fills two int-keyed maps with factory functions, and the instance methods
 * look a code up and call the factory with the TableResultPanel the instance holds. Most editors
 * are SimpleEditor, an EditorTextField with an optional browse button. For nullable columns its
 * Format is wrapped in NullableFormatWrapper, and stopCellEditing refuses text the format cannot
 * fully parse. Subclasses add date and timestamp popups, file uploads for binary values and a text
 * dialog for long values. Values that failed to load arrive as strings with a fixed marker prefix,
 * and display, coloring and sorting all treat them apart.
 */
package com.intellij.persistence.run.ui;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.actions.EditorActionUtil;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.editor.impl.EditorFactoryImpl;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.FixedSizeButton;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.encoding.EncodingManager;
import com.intellij.persistence.database.DatabaseColors;
import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.console.ExternalObjectConverter;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.jdbc.LobInfo;
import com.intellij.persistence.run.TabularDataHandler;
import com.intellij.persistence.run.extract.DefaultValuesExtractor;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.EditorTextFieldCellRenderer;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.components.JBList;
import com.intellij.ui.table.TableView;
import com.intellij.util.Consumer;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PairFunction;
import com.intellij.util.ui.CalendarView;
import com.intellij.util.ui.ThreeStateCheckBox;
import com.intellij.util.ui.UIUtil;
import com.michaelbaranov.microba.calendar.CalendarPane;

import gnu.trove.TIntObjectHashMap;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds one TableResultPanel, and every renderer and editor it builds is bound to that panel's
 * converter, dialect and color scheme.
 */
public class ObjectUiFactory {
  /**
   * Renderer factories keyed by java.sql.Types code; createRenderer falls back to the Types.OTHER
   * entry for any code without its own factory.
   */
  private static final TIntObjectHashMap<PairFunction<TableResultPanel, TabularDataHandler.Column, TableCellRenderer>> ourRenderers =
    new TIntObjectHashMap<>();
  /**
   * Editor factories keyed the same way; a code with no entry, or an entry holding null, leaves
   * the column without an editor.
   */
  private static final TIntObjectHashMap<PairFunction<TableResultPanel, TabularDataHandler.Column, TableCellEditor>> ourEditors =
    new TIntObjectHashMap<>();
  /**
   * Character cap applied by getDisplayString; longer text is cut to its first 128 characters
   * before newlines are replaced.
   */
  private static final int MAX_RENDERER_SIZE = 128;

  static {
    // The generic renderer, which is also the fallback for every type without its own renderer,
    // paints the value in an editor-based cell using the panel's color scheme.
    ourRenderers.put(Types.OTHER, new PairFunction<TableResultPanel, TabularDataHandler.Column, TableCellRenderer>() {
      @Override
      public TableCellRenderer fun(final TableResultPanel resultPanel, final TabularDataHandler.Column column) {
        return new EditorTextFieldCellRenderer(resultPanel) {
          @Override
          protected EditorColorsScheme getColorScheme() {
            return resultPanel.getColorsScheme();
          }

          @Override
          protected String getText(JTable table, Object value, int row, int col) {
            // The view row is converted to a model row so the right row is read while the table is
            // sorted; the converter then formats the cell with the panel's dialect.
            final TabularDataHandler.Row o = (getRows(table).get(table.convertRowIndexToModel(row)));
            final DatabaseDialect dialect = resultPanel.getDatabaseDialect();
            // A null cell shows the literal "<null>"; any other value goes through
            // getDisplayString, so failed-load text is shortened and newlines are shown as a
            // symbol.
            return value == null ? "<null>" : getDisplayString(resultPanel.getConverter().getPlainValue(column, o, dialect));
          }

          @Override
          protected void customizeEditor(EditorEx editor, Object value, boolean isSelected, int row, int col) {
            // Selected cells keep the selection colors; only unselected null or failed-load values
            // get their whole text highlighted.
            if (isSelected) return;
            if (value == null) {
              editor.getMarkupModel().addRangeHighlighter(0, editor.getDocument().getTextLength(), 3000,
                                                          getColorScheme().getAttributes(DatabaseColors.GRID_NULL_VALUE),
                                                          HighlighterTargetArea.EXACT_RANGE);
            } else if (isFailedToLoad(value)) {
              editor.getMarkupModel().addRangeHighlighter(0, editor.getDocument().getTextLength(), 3000,
                                                          getColorScheme().getAttributes(DatabaseColors.GRID_ERROR_VALUE),
                                                          HighlighterTargetArea.EXACT_RANGE);
            }

          }
        };
      }
    });
    // All integer-like types share one factory using the converter's number format; the final
    // false leaves out the browse button.
    final PairFunction<TableResultPanel, TabularDataHandler.Column, TableCellEditor> intEditor = new PairFunction<TableResultPanel, TabularDataHandler.Column, TableCellEditor>() {
      @Override
      public TableCellEditor fun(TableResultPanel resultPanel, TabularDataHandler.Column column) {
        return new SimpleEditor(resultPanel, isNullable(resultPanel, column), resultPanel.getConverter().getNumberFormat(), false);
      }
    };
    ourEditors.put(Types.INTEGER, intEditor);
    ourEditors.put(Types.SMALLINT, intEditor);
    ourEditors.put(-6 /* Types.TINYINT */, intEditor);

    // BIGINT gets the converter's separate big-integer format instead of the plain number format.
    ourEditors.put(-5 /* Types.BIGINT */, new PairFunction<TableResultPanel, TabularDataHandler.Column, TableCellEditor>() {
      @Override
      public TableCellEditor fun(TableResultPanel resultPanel, TabularDataHandler.Column column) {
        return new SimpleEditor(resultPanel, isNullable(resultPanel, column), resultPanel.getConverter().getBigIntFormat(), false);
      }
    });

    // Every fractional and decimal type shares this factory, built on the converter's decimal
    // format.
    final PairFunction<TableResultPanel, TabularDataHandler.Column, TableCellEditor> doubleEditor = new PairFunction<TableResultPanel, TabularDataHandler.Column, TableCellEditor>() {
      @Override
      public TableCellEditor fun(TableResultPanel resultPanel, TabularDataHandler.Column column) {
        return new SimpleEditor(resultPanel, isNullable(resultPanel, column), resultPanel.getConverter().getDecimalFormat(), false);
      }
    };
    ourEditors.put(Types.REAL, doubleEditor);
    ourEditors.put(Types.FLOAT, doubleEditor);
    ourEditors.put(Types.DOUBLE, doubleEditor);
    ourEditors.put(Types.DECIMAL, doubleEditor);
    ourEditors.put(Types.NUMERIC, doubleEditor);

    // The DATE editor has a browse button that opens a calendar popup, and it turns parsed values
    // into java.sql.Date.
    ourEditors.put(Types.DATE, new PairFunction<TableResultPanel, TabularDataHandler.Column, TableCellEditor>() {
      @Override
      public TableCellEditor fun(final TableResultPanel resultPanel, final TabularDataHandler.Column column) {
        final ExternalObjectConverter converter = resultPanel.getConverter();
        final DateFormat format = converter.getDateFormat();
        return new SimpleEditor(resultPanel, isNullable(resultPanel, column), format, true) {
          @Override
          public Object fromString(String str) {
            // On a parse failure SimpleEditor.fromString returns the raw string, which is passed
            // through unchanged; only real Date results are converted, and they keep their
            // millisecond value.
            Object o = super.fromString(str);
            if (!(o instanceof Date)) return o;
            return new java.sql.Date(((Date)o).getTime());
          }

          @Override
          public void actionPerformed(ActionEvent e) {
            showDatePopup();
          }

          private void showDatePopup() {
            final Object value = getCellEditorValue();
            final CalendarPane calendarPane = new CalendarPane();
            try {
              // getCellEditorValue parses the current field text, so the calendar starts at that
              // date, or at the present moment when the field is empty or did not parse.
              calendarPane.setDate(value instanceof Date ? (Date)value : new Date());
            }
            catch (PropertyVetoException ignored) {
            }
            // The none button appears only for nullable columns; it yields a null date, which
            // setTextValue turns into an empty field that the nullable format later parses back to
            // null.
            calendarPane.setShowNoneButton(isNullable());
            calendarPane.setShowNumberOfWeek(true);
            calendarPane.setShowTodayButton(true);
            calendarPane.setStripTime(false);
            final JBPopup popup = JBPopupFactory.getInstance().createComponentPopupBuilder(calendarPane, calendarPane).setModalContext(false)
              .setFocusable(true).setCancelOnClickOutside(true).setRequestFocus(true).setResizable(false).createPopup();

            calendarPane.addActionListener(new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent e) {
                // Pending input in the calendar is committed first so getDate returns the picked
                // day; the field is then refilled and editing stopped, which runs the format check
                // in stopCellEditing.
                calendarPane.commitOrRevert();
                Date date = calendarPane.getDate();
                setTextValue(date == null ? null : new java.sql.Date(date.getTime()));
                popup.closeOk(null);
                stopCellEditing();
              }
            });

            // The popup's right edge lines up with the button's right edge and its top with the
            // button's bottom: for a 20-pixel button and a 200-pixel popup the offset is (-180,
            // button height).
            final Dimension size = popup.getContent().getPreferredSize();
            FixedSizeButton comp = getComponent().getButton();
            popup.show(new RelativePoint(comp, new Point(comp.getWidth() - size.width, comp.getHeight())));
          }
        };
      }
    });

    // The TIMESTAMP editor takes its format per column from the converter, turns parsed dates into
    // Timestamp and opens a CalendarView popup from the browse button.
    ourEditors.put(Types.TIMESTAMP, new PairFunction<TableResultPanel, TabularDataHandler.Column, TableCellEditor>() {
      @Override
      public TableCellEditor fun(final TableResultPanel resultPanel, final TabularDataHandler.Column column) {
        final ExternalObjectConverter converter = resultPanel.getConverter();
        return new SimpleEditor(resultPanel, isNullable(resultPanel, column), converter.getTimestampFormat(column), true) {
          @Override
          public Object fromString(String str) {
            Object o = super.fromString(str);
            if (!(o instanceof Date)) return o;
            return new Timestamp(((Date)o).getTime());
          }

          @Override
          public void actionPerformed(ActionEvent e) {
            showTimeStampPopup();
          }

          private void showTimeStampPopup() {
            final CalendarView calendarView = new CalendarView();
            final Object value = getCellEditorValue();
            calendarView.setDate(value instanceof Date ? (Date)value : new Date());

            // The focus target is the first child of the view's first child, and the cast assumes
            // that child is a JComponent.
            final JBPopup popup = JBPopupFactory.getInstance().createComponentPopupBuilder(calendarView, (JComponent)((Container)calendarView.getComponent(0)).getComponent(0)).setModalContext(false)
              .setFocusable(true).setCancelOnClickOutside(true).setRequestFocus(true).setResizable(false).createPopup();
            // Enter inside the view stores the chosen moment as a Timestamp, closes the popup and
            // stops editing.
            calendarView.registerEnterHandler(new Runnable() {
              @Override
              public void run() {
                setTextValue(new Timestamp(calendarView.getDate().getTime()));
                popup.closeOk(null);
                stopCellEditing();
              }
            });

            final Dimension size = popup.getContent().getPreferredSize();
            FixedSizeButton comp = getComponent().getButton();
            popup.show(new RelativePoint(comp, new Point(comp.getWidth() - size.width, comp.getHeight())));
          }
        };
      }
    });

    // The TIME editor has no browse button; parsed dates become java.sql.Time.
    ourEditors.put(Types.TIME, new PairFunction<TableResultPanel, TabularDataHandler.Column, TableCellEditor>() {
      @Override
      public TableCellEditor fun(final TableResultPanel resultPanel, final TabularDataHandler.Column column) {
        final ExternalObjectConverter converter = resultPanel.getConverter();
        return new SimpleEditor(resultPanel, isNullable(resultPanel, column), converter.getTimeFormat(), false) {
          @Override
          public Object fromString(String str) {
            Object o = super.fromString(str);
            if (!(o instanceof Date)) return o;
            return new Time(((Date)o).getTime());
          }
        };
      }
    });

    // Character types share a text editor whose inline field holds the string, with a dialog
    // behind the browse button; a file loaded there becomes a String when it is small enough.
    final PairFunction<TableResultPanel, TabularDataHandler.Column, TableCellEditor> stringEditor = createTextEditorFactory(false);
    ourEditors.put(Types.NCHAR, stringEditor);
    ourEditors.put(Types.CHAR, stringEditor);
    ourEditors.put(Types.VARCHAR, stringEditor);
    ourEditors.put(Types.NVARCHAR, stringEditor);
    ourEditors.put(239, stringEditor);

    // Long-text types use the same factory with lob set, so a file loaded in the dialog is kept as
    // a file-backed CLOB reference and never read into a String value.
    final PairFunction<TableResultPanel, TabularDataHandler.Column, TableCellEditor> clobEditor = createTextEditorFactory(true);
    ourEditors.put(java.sql.Types.CLOB, clobEditor);
    ourEditors.put(java.sql.Types.NCLOB, clobEditor);
    ourEditors.put(-1 /*Types.LONGVARCHAR*/, clobEditor);
    ourEditors.put(-16 /*Types.LONGNVARCHAR*/, clobEditor);

    // The binary editor shows the converter's text for the value in a read-only field; the value
    // itself is kept aside and changed only through the browse button.
    final PairFunction<TableResultPanel, TabularDataHandler.Column, TableCellEditor> blobEditor = new PairFunction<TableResultPanel, TabularDataHandler.Column, TableCellEditor>() {
      @Override
      public TableCellEditor fun(final TableResultPanel resultPanel, final TabularDataHandler.Column column) {
        return new SimpleEditor(resultPanel, isNullable(resultPanel, column), null, true) {
          Object myValue;

          @Override
          public String toString(Object value) {
            // Captured here because setTextValue calls toString each time editing starts;
            // getCellEditorValue returns this value instead of parsing the display text.
            myValue = value;
            setEditable(false);
            final DatabaseDialect dialect = resultPanel.getDatabaseDialect();
            return resultPanel.getConverter().objectToString(value, column, dialect, true);
          }

          @Override
          public Object getCellEditorValue() {
            return myValue;
          }

          @Override
          public void actionPerformed(ActionEvent e) {
            final Object source = e.getSource();
            final Consumer<VirtualFile> fileConsumer = new Consumer<VirtualFile>() {
              @Override
              public void consume(VirtualFile item) {
                // Closing the chooser without a file cancels editing, so the cell keeps its old
                // value; a chosen file is stored as a FileBlobInfo reference and committed.
                if (item == null) {
                  cancelCellEditing();
                  return;
                }
                File file = VfsUtilCore.virtualToIoFile(item);
                myValue = new LobInfo.FileBlobInfo(file);
                stopCellEditing();
              }
            };
            // The choice popup appears only for nullable columns when the event came from a
            // component it can be anchored under; otherwise the file chooser opens directly.
            if (isNullable() && source instanceof JComponent) {
              final JBList list = new JBList(new Object[] {"Set NULL", "Load file..."});
              JBPopupFactory.getInstance().createListPopupBuilder(list).setFocusOwners(new Component[] {list})
                .setItemChoosenCallback(new Runnable() {
                  @Override
                  public void run() {
                    // first entry sets NULL, second one opens the file chooser
                    if (list.getSelectedIndex() == 0) {
                      myValue = null;
                      stopCellEditing();
                    } else {
                      showFileChooser(resultPanel, fileConsumer);
                    }
                  }
                }).setRequestFocus(true)
                .createPopup().showUnderneathOf((Component)source);
            } else {
              showFileChooser(resultPanel, fileConsumer);
            }
          }
        };
      }
    };
    ourEditors.put(java.sql.Types.BINARY, blobEditor);
    ourEditors.put(Types.BLOB, blobEditor);
    ourEditors.put(-4 /* Types.LONGVARBINARY*/, blobEditor);
    ourEditors.put(-3 /* Types.VARBINARY */, blobEditor);
    // ARRAY is mapped to null, so createEditor gives array columns no editor, the same result as
    // for an unmapped type.
    ourEditors.put(java.sql.Types.ARRAY, null);

    // One checkbox is created per factory and reused by every renderer it returns; each paint call
    // resets its third state, state and colors before returning it.
    final PairFunction<TableResultPanel, TabularDataHandler.Column, TableCellRenderer> booleanRenderer = new PairFunction<TableResultPanel, TabularDataHandler.Column, TableCellRenderer>() {
      private final ThreeStateCheckBox myComponent = new ThreeStateCheckBox();
      @Override
      public TableCellRenderer fun(final TableResultPanel resultPanel, final TabularDataHandler.Column column) {
        final boolean nullable = isNullable(resultPanel, column);
        myComponent.setHorizontalAlignment(SwingConstants.CENTER);
        return new TableCellRenderer() {
          @Override
          public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The third state is enabled only for nullable columns, so in a non-nullable column a
            // null value shows as unchecked.
            myComponent.setThirdStateEnabled(nullable);
            myComponent.setState(getCheckboxState(value, nullable));
            applyColors(myComponent, resultPanel, table, isSelected, false, row);
            return myComponent;
          }
        };
      }
    };
    ourRenderers.put(Types.BIT, booleanRenderer);
    ourRenderers.put(Types.BOOLEAN, booleanRenderer);

    // The boolean editor is a three-state checkbox whose third state stands for NULL; like the
    // renderer it reuses one checkbox per factory.
    final PairFunction<TableResultPanel, TabularDataHandler.Column, TableCellEditor> booleanEditor = new PairFunction<TableResultPanel, TabularDataHandler.Column, TableCellEditor>() {
      private final ThreeStateCheckBox myComponent = new ThreeStateCheckBox();
      @Override
      public TableCellEditor fun(final TableResultPanel resultPanel, TabularDataHandler.Column column) {
        final boolean nullable = isNullable(resultPanel, column);
        myComponent.setHorizontalAlignment(SwingConstants.CENTER);
        final DefaultCellEditor editor = new DefaultCellEditor(myComponent) {
          @Override
          public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // The superclass runs its own setup with false, and the state it sets is overwritten
            // right after from the real cell value.
            super.getTableCellEditorComponent(table, false, isSelected, row, column);
            myComponent.setThirdStateEnabled(nullable);
            myComponent.setState(getCheckboxState(value, nullable));
            myComponent.setBackground(UIUtil.getTextFieldBackground());
            return myComponent;
          }

          @Nullable
          @Override
          public Object getCellEditorValue() {
            // DONT_CARE gives null, NOT_SELECTED gives FALSE and SELECTED gives TRUE, the reverse
            // of getCheckboxState.
            final ThreeStateCheckBox.State state = myComponent.getState();
            return state == ThreeStateCheckBox.State.DONT_CARE ? null
                                                               : state == ThreeStateCheckBox.State.NOT_SELECTED ? Boolean.FALSE
                                                                                                                : Boolean.TRUE;
          }
        };
        // Editing needs a double click, matching SimpleEditor.isCellEditable.
        editor.setClickCountToStart(2);
        return editor;
      }
    };
    ourEditors.put(Types.BIT, booleanEditor);
    ourEditors.put(Types.BOOLEAN, booleanEditor);
  }

  /**
   * Shortens a value for one-line display. For a failed load it keeps the text from the simple
   * exception class name up to the first newline after the first colon: "<failed to
   * load>java.io.IOException: gone\n\tat ..." becomes "IOException: gone". The text is then cut to
   * MAX_RENDERER_SIZE characters and each newline is shown as the return symbol.
   */
  public static String getDisplayString(@NotNull String str) {
    if (isFailedToLoad(str)) {
      int colon = str.indexOf(':');
      int classNameIdx = colon == -1 ? -1 : str.lastIndexOf('.', colon);
      int stackTraceIdx = colon == -1 ? -1 : str.indexOf('\n', colon);
      // With no colon, or no newline after it, the failed-load text is kept whole apart from the
      // length cap.
      if (classNameIdx > -1 && stackTraceIdx > -1) {
        str = str.substring(classNameIdx + 1, stackTraceIdx);
      }
    }
    if (str.length() > MAX_RENDERER_SIZE) {
      str = str.substring(0, MAX_RENDERER_SIZE);
    }
    return str.replace('\n', '\u23ce');
  }

  /**
   * Passed to every factory by createRenderer and createEditor.
   */
  private final TableResultPanel myResultPanel;

  public ObjectUiFactory(TableResultPanel resultPanel) {
    myResultPanel = resultPanel;
  }

  @Nullable
  public TableCellRenderer createRenderer(TabularDataHandler.Column column) {
    // A code with no renderer uses the Types.OTHER factory, so a renderer is always built.
    final PairFunction<TableResultPanel, TabularDataHandler.Column, TableCellRenderer> factory = ourRenderers.get(DefaultValuesExtractor.guessJdbcType(column));
    return (factory == null ? ourRenderers.get(Types.OTHER) : factory).fun(myResultPanel, column);
  }

  @SuppressWarnings("unchecked")
  private static List<TabularDataHandler.Row> getRows(JTable table) {
    // The cast assumes the table is a TableView of rows; its list model returns rows in model
    // order, which matches the converted index the renderer uses.
    return ((TableView<TabularDataHandler.Row>)table).getListTableModel().getItems();
  }

  @Nullable
  public TableCellEditor createEditor(TabularDataHandler.Column column) {
    // A missing factory, or the null stored for ARRAY, gives no editor.
    final PairFunction<TableResultPanel, TabularDataHandler.Column, TableCellEditor> factory = ourEditors.get(DefaultValuesExtractor.guessJdbcType(column));
    return factory == null ? null : factory.fun(myResultPanel, column);
  }

  @Nullable
  public Comparator<Object> createComparator(TabularDataHandler.Column column) {
    // Columns whose Java class is known and lies outside the java. packages get no comparator; all
    // others are ordered by the rules in compare.
    if (column.clazz != null && !column.clazz.startsWith("java.")) {
      return null;
    }
    return new Comparator<Object>() {
      @Override
      public int compare(Object o1, Object o2) {
        // Identical references are equal, null sorts before everything, and failed-load strings
        // come before any other value while being ordered by text among themselves.
        if (o1 == o2) return 0;
        if (o1 == null) return -1;
        if (o2 == null) return 1;
        if (isFailedToLoad(o1)) {
          return isFailedToLoad(o2) ? Comparing.compare((String)o1, (String)o2) : -1;
        } else if (isFailedToLoad(o2)) {
          return 1;
        }
        // Same-class Comparables use their natural order; numbers of different classes, such as
        // Integer against Long, fail the class check and reach the Number branch.
        if (o1 instanceof Comparable && o2 instanceof Comparable && o1.getClass() == o2.getClass()) {
          //noinspection unchecked
          return ((Comparable<Object>)o1).compareTo(o2);
        }
        else if (o1 instanceof String && o2 instanceof LobInfo.ClobInfo) {
          // The CLOB compares itself with the string, and negating that result turns it into the
          // string-versus-CLOB order this call has to return; the BLOB branches do the same for
          // byte arrays.
          return -((LobInfo.ClobInfo)o2).compareTo((String)o1);
        }
        else if (o2 instanceof String && o1 instanceof LobInfo.ClobInfo) {
          return ((LobInfo.ClobInfo)o1).compareTo((String)o2);
        }
        else if (o1 instanceof Number && o2 instanceof Number) {
          // The double comparison decides, which orders fractions (1.2 versus 1.7 gives -1) and
          // values past the long range; values equal as doubles fall back to the long comparison,
          // since doubles lose precision for large longs.
          final int result1 = Double.compare(((Number)o1).doubleValue(), ((Number)o2).doubleValue());
          final int result2 = Long.compare(((Number)o1).longValue(), ((Number)o2).longValue());
          return result1 != 0 ? result1 : result2;
        } else if (o1 instanceof byte[] && o2 instanceof LobInfo.BlobInfo) {
          return -((LobInfo.BlobInfo)o2).compareTo((byte[])o1);
        } else if (o2 instanceof byte[] && o1 instanceof LobInfo.BlobInfo) {
          return ((LobInfo.BlobInfo)o1).compareTo((byte[])o2);
        }
        // Any other pair, such as a Long against a String, is logged and treated as equal, leaving
        // those two in whatever order the sort keeps.
        TableResultPanel.LOG.warn(o1.getClass() + " can't be compared with " + o2.getClass());
        return 0;
      }
    };
  }

  /**
   * A Boolean is used as is, a Number counts as selected only when its int value is 1 (so 2 or -1
   * show unchecked), and anything else, null included, is the third state for nullable columns or
   * unchecked otherwise.
   */
  @NotNull
  private static ThreeStateCheckBox.State getCheckboxState(Object value, boolean nullable) {
    final Boolean b = value instanceof Boolean
                      ? (Boolean)value
                      : value instanceof Number ? ((Number)value).intValue() == 1
                                                : nullable? null : Boolean.FALSE;

    if (b == null) return ThreeStateCheckBox.State.DONT_CARE;
    return Boolean.TRUE.equals(b) ? ThreeStateCheckBox.State.SELECTED : ThreeStateCheckBox.State.NOT_SELECTED;
  }

  private static void applyColors(JComponent renderer, TableResultPanel resultPanel, JTable table, boolean isSelected, boolean nullValue, int row) {
    // The table background is set first, and both branches then replace it with the scheme's
    // selection, current-row or default color.
    renderer.setBackground(UIUtil.getTableBackground());
    EditorColorsScheme colorsScheme = resultPanel.getColorsScheme();
    if (isSelected) {
      renderer.setBackground(colorsScheme.getColor(DatabaseColors.GRID_SELECTION_BACKGROUND));
      renderer.setForeground(colorsScheme.getColor(DatabaseColors.GRID_SELECTION_FOREGROUND));
    } else {
      // getSelectedRows is in ascending order, so its last entry is the highest selected row;
      // cells of that row get the current-row background even when they are not selected
      // themselves.
      if (table.getSelectedRowCount() > 0 && table.getSelectedRows()[table.getSelectedRowCount() - 1] == row) {
        renderer.setBackground(colorsScheme.getColor(DatabaseColors.GRID_CURRENT_ROW));
      } else {
        renderer.setBackground(colorsScheme.getDefaultBackground());
      }
      if (nullValue) {
        renderer.setForeground(colorsScheme.getAttributes(DatabaseColors.GRID_NULL_VALUE).getForegroundColor());
      } else if (renderer instanceof JLabel && isFailedToLoad(((JLabel)renderer).getText())) {
        renderer.setForeground(colorsScheme.getAttributes(DatabaseColors.GRID_ERROR_VALUE).getEffectColor());
      }  else {
        renderer.setForeground(colorsScheme.getDefaultForeground());
      }
    }
  }

  /**
   * Failed loads are strings carrying this fixed prefix; every other value, null included, gives
   * false.
   */
  public static boolean isFailedToLoad(Object o) {
    return o instanceof String && ((String)o).startsWith("<failed to load>");
  }

  /**
   * The lob flag only decides how a file loaded through the dialog is stored; the inline field and
   * the dialog work the same for both kinds of column.
   */
  private static PairFunction<TableResultPanel, TabularDataHandler.Column, TableCellEditor> createTextEditorFactory(final boolean lob) {
    return new PairFunction<TableResultPanel, TabularDataHandler.Column, TableCellEditor>() {
      @Override
      public TableCellEditor fun(final TableResultPanel resultPanel, final TabularDataHandler.Column column) {
        return new SimpleEditor(resultPanel, isNullable(resultPanel, column), null, true) {
          // The value from the start of the edit, or the one set by the dialog or a file load.
          Object myValue;
          // Set only when the dialog ended with OK, so that the stored value wins over the field
          // text when the edit is committed.
          private boolean myDialogWasShown;

          @Override
          public String toString(Object value) {
            myValue = value;
            // Reset at each edit start so a dialog result from an earlier cell is not reused.
            myDialogWasShown = false;
            boolean isPlainString = isPlainStringValue();
            // The inline field is editable only for plain values; anything else, such as a large
            // CLOB, is shown read-only and can be changed only through the dialog.
            setEditable(isPlainString);
            // Small CLOBs show their raw data and an empty LOB of any other kind shows an empty
            // string, bypassing the converter's rendering.
            if (isPlainString && myValue instanceof LobInfo) {
              return myValue instanceof LobInfo.ClobInfo ? ((LobInfo.ClobInfo)myValue).data : "";
            }
            final DatabaseDialect dialect = resultPanel.getDatabaseDialect();
            return resultPanel.getConverter().objectToString(value, column, dialect, true);
          }

          private boolean isPlainStringValue() {
            // Null, a String, a CLOB shorter than the converter's maximum LOB size, or a LOB of
            // length zero count as plain; with a maximum of 1000, a 999-character CLOB is plain
            // and a 1000-character one is not.
            return myValue == null || myValue instanceof String ||
                   myValue instanceof LobInfo.ClobInfo &&((LobInfo.ClobInfo)myValue).length < resultPanel.getConverter().getMaxLobSize() ||
                   myValue instanceof LobInfo && ((LobInfo)myValue).length == 0;
          }

          @Override
          public Object getCellEditorValue() {
            // After an OK dialog, or while the field is read-only, the stored value is returned
            // untouched; otherwise the field text is parsed as usual.
            return myDialogWasShown || !isEditable() ? myValue : super.getCellEditorValue();
          }

          @Override
          public void actionPerformed(ActionEvent e) {
            final DialogBuilder builder = new DialogBuilder(resultPanel);
            EditorFactoryImpl factory = (EditorFactoryImpl)EditorFactory.getInstance();
            // The dialog works on the inline field's own document, so text typed there is already
            // in the cell field when the dialog closes.
            Document document = ObjectUtils.assertNotNull(getComponent().getChildComponent().getEditor()).getDocument();
            // Read-only values get a viewer on the same document instead of an editor.
            final Editor textArea = isEditable() ? factory.createEditor(document) : factory.createViewer(document);
            textArea.addEditorMouseListener(EditorActionUtil.createEditorPopupHandler("CutCopyPasteGroup"));
            builder.setCenterPanel(textArea.getComponent());
            builder.setPreferredFocusComponent(textArea.getContentComponent());
            builder.addCancelAction();
            // Set NULL is offered only for nullable columns; it closes with the OK code, so the
            // check after show commits the null.
            if (isNullable()) {
              builder.addAction(new AbstractAction("Set &NULL") {
                @Override
                public void actionPerformed(ActionEvent e) {
                  myValue = null;
                  builder.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
                }
              });
            }
            builder.addAction(new AbstractAction("Load &file...") {
              @Override
              public void actionPerformed(ActionEvent e) {
                showFileChooser(resultPanel, new Consumer<VirtualFile>() {
                  @Override
                  public void consume(VirtualFile virtualFile) {
                    final Charset encoding = EncodingManager.getInstance().getEncoding(virtualFile, true);
                    final String charset = encoding == null ? null : encoding.name();
                    File file = VfsUtilCore.virtualToIoFile(virtualFile);
                    // A small file in a non-LOB column is read into a String; in a LOB column, or
                    // when the file is over the maximum LOB size, it is stored as a FileClobInfo
                    // reference instead.
                    if (!lob && file.length() <= resultPanel.getConverter().getMaxLobSize()) {
                      try {
                        myValue = FileUtil.loadFile(file, charset);
                      }
                      catch (IOException ex) {
                        // When reading fails the user gets an error notification whose stack trace
                        // is turned into HTML lines, and myValue keeps what it held before.
                        Notifications.Bus.notify(new Notification("Update Table",
                                                                     "Cannot read file: " + file.getName(),
                                                                     ExceptionUtil.getUserStackTrace(ex, TableResultPanel.LOG).replace("\n", "<br>\n"),
                                                                     NotificationType.ERROR));
                      }
                    } else {
                      myValue = new LobInfo.FileClobInfo(file, charset);
                    }
                    // Loaded text goes into the shared document and the dialog stays open for
                    // review; a file-backed CLOB within the size limit is also shown there. Only a
                    // value that could not be shown closes the dialog at once with OK.
                    boolean closeDialog = true;
                    if (myValue instanceof CharSequence) {
                      setTextValue(myValue);
                      closeDialog = false;
                    }
                    else if (myValue instanceof LobInfo.FileClobInfo) {
                      LobInfo.FileClobInfo clobInfo = (LobInfo.FileClobInfo)myValue;
                      if (clobInfo.length <= resultPanel.getConverter().getMaxLobSize()) {
                        try {
                          setTextValue(FileUtil.loadFile(clobInfo.file, true));
                          closeDialog = false;
                        }
                        catch (IOException e1) {
                          // do nothing
                        }
                      }
                    }
                    if (closeDialog) builder.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
                  }
                });
              }
            });
            // The OK button exists only for editable values; a read-only value can leave the
            // dialog with OK only through Set NULL or a file load that closes it.
            if (isEditable()) {
              builder.addOkAction();
              builder.setOkOperation(new Runnable() {
                @Override
                public void run() {
                  // OK replaces myValue with the document text, including text just shown from a
                  // loaded file, so a file-backed reference is swapped for its string content
                  // here.
                  myValue = textArea.getDocument().getText();
                  builder.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
                }
              });
            }
            builder.setTitle("Value Editor");
            // The key lets the dialog's size and position be kept between uses.
            builder.setDimensionServiceKey("com.intellij.persistence.run.ui.ObjectUiFactory#TextEditor");
            builder.show();
            // The editor made for the dialog is released once show returns; the document stays
            // with the inline field.
            factory.releaseEditor(textArea);
            // Only an OK exit commits: the flag makes getCellEditorValue return myValue, and
            // SimpleEditor.stopCellEditing accepts it because this editor has no format.
            if (builder.getDialogWrapper().isOK()) {
              myDialogWasShown = true;
              stopCellEditing();
            }
          }
        };
      }
    };
  }

  /**
   * Shows a file chooser over parent with no file preselected and hands the picked VirtualFile to
   * consumer.
   */
  static void showFileChooser(Component parent, Consumer<VirtualFile> consumer) {
    final FileChooserDescriptor descriptor = new FileChooserDescriptor(true, false, true, true, false, false);
    descriptor.setTitle("Choose File to Upload");
    descriptor.setDescription("Chose file to upload to the selected database table row/column.");
    descriptor.setShowFileSystemRoots(true);
    FileChooser.chooseFile(descriptor, null, parent, null, consumer);
  }

  /**
   * Columns without database metadata count as nullable, so their editors accept blank input as
   * null.
   */
  static boolean isNullable(TableResultPanel resultPanel, TabularDataHandler.Column column) {
    DatabaseColumnInfo databaseColumn = resultPanel.getDatabaseColumn(column);
    //noinspection ConstantConditions
    return databaseColumn == null || databaseColumn.isNullable();
  }

  /**
   * Text cell editor built on an EditorTextField with an optional browse button. The editor is
   * itself the button's listener, so subclasses react to the button by overriding actionPerformed.
   * Text is converted with an optional Format through a JFormattedTextField formatter, and
   * toString and fromString are the hooks subclasses override.
   */
  static class SimpleEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
    private final TableResultPanel myResultPanel;
    private final boolean myNullable;
    private final Format myFormat;
    /**
     * Row being edited, kept so addNotify and removeNotify can grow and restore that row's height.
     */
    private int myRow;
    /**
     * Read when the inner editor is created, where false switches it to renderer mode; subclasses
     * set it from toString before the text is applied.
     */
    private boolean myEditable = true;
    private final ComponentWithBrowseButton<EditorTextField> myComponent;
    /**
     * Formatter from a JFormattedTextField built on myFormat, used for converting values to text
     * and back; it is null whenever no format was given.
     */
    private JFormattedTextField.AbstractFormatter myFormatter;

    public SimpleEditor(@NotNull TableResultPanel resultPanel, boolean nullable, @Nullable Format format, boolean browseButton) {
      myResultPanel = resultPanel;
      myNullable = nullable;
      // Nullable columns get a wrapper that formats null as empty text and parses blank text as
      // null; non-nullable columns keep the raw format, so blank text fails to parse and
      // stopCellEditing refuses it.
      myFormat = format == null ? null : NullableFormatWrapper.wrap(format, nullable);
      myFormatter = format == null ? null : new JFormattedTextField(myFormat).getFormatter();
      final AbstractAction stopEditingAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          stopCellEditing();
        }
      };
      myComponent =
        new ComponentWithBrowseButton<EditorTextField>(new EditorTextField() {
          @Override
          protected boolean shouldHaveBorder() {
            return false;
          }

          @Override
          protected EditorEx createEditor() {
            EditorEx editor = super.createEditor();
            editor.setRendererMode(!myEditable);
            // Colors come from a delegate of the panel's scheme and the font size follows the
            // table, so the cell being edited matches the grid.
            editor.setColorsScheme(editor.createBoundColorSchemeDelegate(myResultPanel.getColorsScheme()));
            editor.getColorsScheme().setEditorFontSize(myResultPanel.getTable().getFont().getSize());
            // Text that already holds a newline gets a multi-line editor, where only Ctrl+Enter
            // commits and the plain Enter binding is removed so it inserts a line break;
            // single-line text commits on plain Enter, and Ctrl+Enter is unbound.
            boolean multiline = StringUtil.indexOf(getDocument().getCharsSequence(), '\n') != -1;
            editor.setOneLineMode(!multiline);
            editor.getSettings().setAdditionalColumnsCount(100);
            editor.getCaretModel().moveToOffset(0);
            // All text starts selected with the caret at the start, so typing replaces the value.
            editor.getSelectionModel().setSelection(0, getDocument().getTextLength());
            getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, multiline ? InputEvent.CTRL_MASK : 0), "stopCellEditing");
            getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, multiline ? 0 : InputEvent.CTRL_MASK));
            return editor;
          }

          @Override
          public void addNotify() {
            super.addNotify();
            int height = myResultPanel.getTable().getRowHeight();
            // The row grows to fit the editor, but to at most three normal rows: with 20-pixel
            // rows and a 90-pixel editor, the row becomes 60 pixels.
            myResultPanel.getTable().setRowHeight(myRow, Math.min(3 * height, myComponent.getPreferredSize().height));
            // Editors with both a format and a visible button, which are the date and timestamp
            // editors, open their popup as soon as the field is shown.
            if (myFormat != null && myComponent.getButton().isVisible()) {
              doInvokePopup();
            }
          }

          @Override
          public void removeNotify() {
            super.removeNotify();
            // The row may no longer exist when editing ends, and then there is no height to
            // restore.
            if (myRow >= myResultPanel.getTable().getRowCount()) return;
            // Setting the table's default row height undoes the growth from addNotify.
            myResultPanel.getTable().setRowHeight(myRow, myResultPanel.getTable().getRowHeight());
          }
        }, browseButton ? this : null);
      ((DocumentImpl)myComponent.getChildComponent().getDocument()).setAcceptSlashR(true);
      // Without a browse button the button is hidden, and the constructor gave it no listener.
      myComponent.getButton().setVisible(browseButton);
      myComponent.getChildComponent().putClientProperty("JBListTable.isTableCellEditor", Boolean.TRUE);
      // Links the stopCellEditing name used by the Enter key bindings to this editor's
      // stopCellEditing.
      myComponent.getChildComponent().getActionMap().put("stopCellEditing", stopEditingAction);
      myComponent.getButton().setBorder(new JButton().getBorder());
    }

    public ComponentWithBrowseButton<EditorTextField> getComponent() {
      return myComponent;
    }

    public boolean isNullable() {
      return myNullable;
    }

    private void doInvokePopup() {
      // The click is posted to run later, after the current event, so the popup opens once the
      // field is in place.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          myComponent.getButton().doClick();
        }
      });
    }

    @Override
    public boolean isCellEditable(EventObject anEvent) {
      // Editing from the mouse needs a double click; keyboard and programmatic starts are accepted
      // at once.
      if (anEvent instanceof MouseEvent) {
           return ((MouseEvent)anEvent).getClickCount() >= 2;
      }
      return true;
    }

    @Nullable
    public String toString(Object value) {
      // Null gives null, which setTextValue turns into an empty field; a value the formatter
      // cannot handle falls back to String.valueOf.
      if (value == null) return null;
      if (myFormatter != null) {
        try {
          return myFormatter.valueToString(value);
        }
        catch (ParseException ignored) {
        }
        catch (IllegalArgumentException ignored) {}
      }
      return String.valueOf(value);
    }

    public Object fromString(String str) {
      // Text the formatter rejects is returned as the raw string, so callers may get a String
      // instead of a parsed value; without a formatter the text always comes back as is.
      if (myFormatter != null) {
        try {
          return myFormatter.stringToValue(str);
        }
        catch (ParseException ignored) {
          return str;
        }
        catch (IllegalArgumentException ignored) {
          return str;
        }
      }
      return str;
    }

    @Override
    public boolean stopCellEditing() {
      // The text must parse completely: with a number format "12ab" stops at index 2 and leaves
      // "ab", so the whole field is highlighted as an error and editing goes on. Trailing blanks
      // are allowed, and editors without a format skip the check.
      if (myFormat != null) {
        final ParsePosition pos = new ParsePosition(0);
        final String text = myComponent.getChildComponent().getText();
        myFormat.parseObject(text, pos);
        if (pos.getErrorIndex() != -1 || !StringUtil.isEmptyOrSpaces(text.substring(Math.max(0, pos.getIndex()), text.length()))) {
          Editor editor = myComponent.getChildComponent().getEditor();
          if (editor != null) {
            editor.getMarkupModel().addRangeHighlighter(0, editor.getDocument().getTextLength(), 3000,
                                                      myResultPanel.getColorsScheme().getAttributes(DatabaseColors.GRID_ERROR_VALUE),
                                                      HighlighterTargetArea.EXACT_RANGE);
          }
          return false;
        }
      }
      return super.stopCellEditing();
    }

    @Override
    public Object getCellEditorValue() {
      // The value is whatever fromString makes of the current field text; subclasses whose field
      // is only a display override this.
      return fromString(myComponent.getChildComponent().getText());
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
      // Each edit start records the row, sizes the button to the row height and refills the field
      // through toString, which is where subclasses capture their value.
      myRow = row;
      myComponent.getButton().setSize(table.getRowHeight());
      myComponent.getButton().setAttachedComponent(null);
      setTextValue(value);
      return myComponent;
    }

    protected void setTextValue(Object value) {
      myComponent.getChildComponent().setText(StringUtil.notNullize(toString(value)));
    }

    public boolean isEditable() {
      return myEditable;
    }

    public void setEditable(boolean editable) {
      myEditable = editable;
    }

    @Override
    public void actionPerformed(ActionEvent e) {}
  }

  /**
   * Format for nullable columns that lets null values and blank text through and passes everything
   * else to the delegate.
   */
  public static class NullableFormatWrapper extends Format {
    private final Format myDelegate;

    private static Format wrap(Format format, boolean nullable) {
      return nullable ? new NullableFormatWrapper(format) : format;
    }

    public NullableFormatWrapper(Format delegate) {
      myDelegate = delegate;
    }

    @Override
    public StringBuffer format(Object obj, @NotNull StringBuffer toAppendTo, @NotNull FieldPosition pos) {
      // Null formats as a new empty buffer instead of appending to toAppendTo; any other value is
      // appended by the delegate.
      return obj == null ? new StringBuffer() : myDelegate.format(obj, toAppendTo, pos);
    }

    @Override
    public Object parseObject(String source) throws ParseException {
      // Blank text gives null; other text goes to Format.parseObject, which calls the two-argument
      // version and throws ParseException when that consumes nothing.
      if (StringUtil.isEmptyOrSpaces(source)) return null;
      return super.parseObject(source);
    }

    @Override
    @Nullable
    public Object parseObject(String source, @NotNull ParsePosition pos) {
      // Blank text counts as fully parsed: the index moves to the end, so stopCellEditing finds no
      // leftover text and accepts the value as null.
      if (StringUtil.isEmptyOrSpaces(source)) {
        if (source != null) {
          pos.setIndex(source.length());
        }
        return null;
      }
      return myDelegate.parseObject(source, pos);
    }

    @Override
    public Object clone() {
      // The delegate is cloned as well, so the copy holds its own delegate instance.
      return new NullableFormatWrapper((Format)myDelegate.clone());
    }
  }
}
