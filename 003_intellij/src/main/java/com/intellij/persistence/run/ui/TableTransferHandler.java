/*
 * Handles copying from and dropping into a query result table, accepting a drop only when the JDBC
 * type of the column under the drop point fits the offered data. Text is written into the cell as
 * is, and a single dropped file becomes a file-backed LOB value. canImport stores the column type
 * in a field that the type helpers and importData read afterwards, so importData relies on
 * canImport having run for the same drop. Copying exports the selected cell as a string when it
 * holds text or a number.
 */
package com.intellij.persistence.run.ui;

import com.intellij.ide.dnd.FileCopyPasteUtil;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.encoding.EncodingRegistry;
import com.intellij.persistence.jdbc.LobInfo;
import com.intellij.persistence.run.TabularDataHandler;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.sql.Types;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

class TableTransferHandler extends TransferHandler {
  private final TableResultPanel myResultPanel;
  /**
   * JDBC type code from java.sql.Types of the column last checked by canImport; every isLike
   * helper tests this value.
   */
  private int myType;

  public TableTransferHandler(final TableResultPanel resultPanel) {
    myResultPanel = resultPanel;
  }

  @Override
  public boolean canImport(final TransferHandler.TransferSupport support) {
    final DataFlavor[] flavors = support != null ? support.getDataFlavors() : null;

    Component comp = support != null ? support.getComponent() : null;

    if (flavors == null || comp == null) {
      return false;
    }

    Point at = null;
    try {
      // getDropLocation throws when the transfer is not a drop, such as a paste; that case leaves
      // the point null and is rejected.
      at = support.getDropLocation().getDropPoint();
    }
    catch (Exception e) {
      // ignore
    }

    if (at == null) return false;

    final boolean isStringFlavor = ArrayUtil.find(flavors, DataFlavor.stringFlavor) != -1;
    final boolean isFileFlavor = FileCopyPasteUtil.isFileListFlavorAvailable(flavors);

    final int columnAtPoint = myResultPanel.getTable().columnAtPoint(at);
    final List<TabularDataHandler.Column> columns = myResultPanel.getColumns();

    // Table column 0 has no entry in the column list, so table column n maps to columns.get(n -
    // 1); for example, column 3 reads index 2, while -1 (no column) or a column past the list
    // gives null.
    final TabularDataHandler.Column column = 
      columnAtPoint >= 1 && columnAtPoint <= columns.size() ? columns.get(columnAtPoint - 1) : null;
    if (column == null) return false;

    myType = column.type;
    // Scalar columns take only text, CLOB-like columns take text or files, and BLOB-like columns
    // take only files.
    if (isLikeString() || isLikeInt() || isLikeDouble()) {
      return isStringFlavor;
    }

    if (isLikeClob()) {
      return isStringFlavor || isFileFlavor;
    }

    if (isLikeBlob()) {
      return isFileFlavor;
    }

    return false;
  }

  private boolean isLikeClob() {
    return myType == Types.LONGVARCHAR || myType == Types.LONGNVARCHAR || myType == Types.CLOB;
  }

  private boolean isLikeBlob() {
    return myType == Types.BLOB || myType == Types.LONGVARBINARY || myType == Types.VARBINARY || myType == Types.BINARY;
  }

  private boolean isLikeDouble() {
    return myType == Types.FLOAT || myType == Types.REAL || myType == Types.DOUBLE || myType == Types.DECIMAL || myType == Types.NUMERIC;
  }

  private boolean isLikeInt() {
    return myType == Types.INTEGER || myType == Types.BIGINT || myType == Types.TINYINT || myType == Types.SMALLINT || myType == Types.NUMERIC;
  }

  private boolean isLikeString() {
    return myType == Types.CHAR || myType == Types.VARCHAR;
  }

  @Override
  public boolean importData(final JComponent comp, final Transferable t) {
    if (!(comp instanceof JTable)) {
      return false;
    }

    final JTable table = ((JTable)comp);
    final JTable.DropLocation location = table.getDropLocation();
    if (location == null) return false;

    int column = location.getColumn();
    int row = location.getRow();

    final List<File> list = FileCopyPasteUtil.getFileList(t);
    try {
      // Only exactly one file takes the LOB path; no files or several files fall to the text
      // branch, where a missing string flavor throws and the catch returns false.
      boolean oneFileTransferred = list != null && list.size() == 1;

      if (oneFileTransferred) {
        final File file = ContainerUtil.getFirstItem(list);
        if (file == null) return false;


        Object value = null;
        if (isLikeBlob()) {
          value = new LobInfo.FileBlobInfo(file);
        }

        // The blob and clob type sets share no code, so at most one value is built; the charset is
        // guessed from the file with the registry default as fallback, and an empty name is passed
        // when none is found.
        if (isLikeClob()) {
          final Charset guessedCharset = CharsetToolkit
            .guessEncoding(file, 1024, EncodingRegistry.getInstance().getDefaultCharset());
          value = new LobInfo.FileClobInfo(file, guessedCharset == null ? "" : guessedCharset.name());
        }
        if (value != null) {
          table.setValueAt(value, row, column);
          return true;
        }
        else {
          return false;
        }
      }
      else {
        final String s = (String)t.getTransferData(DataFlavor.stringFlavor);
        // numeric columns only accept text that parses as a number
        if (isLikeInt() && !isLikeDouble()) {
          new BigInteger(s);
        }
        else if (isLikeDouble()) {
          new BigDecimal(s);
        }

        // The original text, not the parsed number, is stored in the cell.
        if (s != null) {
          table.setValueAt(s, row, column);
        }
        return true;
      }
    }
    catch (Exception e) {
      return false;
    }
  }

  @Override
  protected Transferable createTransferable(JComponent c) {
    if (!(c instanceof JTable)) {
      return null;
    }

    final JTable table = ((JTable)c);
    int column = table.getSelectedColumn();
    int row = table.getSelectedRow();
    Object o = myResultPanel.getTable().getValueAt(row, column);
    // Numbers are exported through toString; any other non-string value, such as a LOB, exports
    // nothing.
    if (o instanceof Number) {
      o = o.toString();
    }

    if (o instanceof String) {
      return new StringSelection((String)o);
    }

    return null;
  }

  @Override
  public int getSourceActions(JComponent c) {
    // Data can only be copied out; a drag never removes the source cell's value.
    return TransferHandler.COPY;
  }
}
