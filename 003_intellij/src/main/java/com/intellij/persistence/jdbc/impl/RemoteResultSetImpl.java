/*
 * Serves a driver ResultSet over RMI and turns its rows into values the IDE can read. getObjects
 * reads a batch of rows through readValue, which picks getString or getObject per column, converts
 * the value with ExternalObjectConverter and passes it through transferableValue. Column
 * descriptions come from the metadata once and are cached by getColumns. The single-value getters
 * go straight to the driver through invoke, and close both closes the driver result set and stops
 * serving this object.
 */
package com.intellij.persistence.jdbc.impl;

import com.intellij.persistence.database.console.ExternalObjectConverter;
import com.intellij.persistence.jdbc.RemoteBlob;
import com.intellij.persistence.jdbc.RemoteClob;
import com.intellij.persistence.jdbc.RemoteResultSet;
import com.intellij.persistence.jdbc.RemoteResultSetMetaData;
import com.intellij.persistence.jdbc.RemoteStatement;
import com.intellij.persistence.run.TabularDataHandler;

import java.rmi.RemoteException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class RemoteResultSetImpl extends RemoteObjectImpl implements RemoteResultSet {
  private final ResultSet myResultSet;
  /**
   * May be null, and getStatement then returns null.
   */
  private final RemoteStatementImpl<?> myStatement;
  /**
   * Built on first use by getColumns and kept for the life of this object.
   */
  private TabularDataHandler.Column[] myColumns;

  public RemoteResultSetImpl(ResultSet resultSet, @Nullable RemoteStatementImpl<?> statement) throws RemoteException {
    myResultSet = resultSet;
    myStatement = statement;
  }

  /**
   * A value made readable in the IDE: arrays element by element, and a failure as the text the grid
   * shows for a value that failed to load.
   */
  static Object transferableValue(Object value) {
    // A Throwable stored as a value becomes text, so a failure inside one cell is shown rather
    // than thrown.
    if (value instanceof Throwable) {
      return failedToLoad((Throwable)value);
    }
    if (value instanceof Object[]) {
      Object[] array = (Object[])value;
      Object[] result = new Object[array.length];
      for (int i = 0; i < array.length; i++) {
        // Elements have no column, so they are converted with a null column and then made
        // transferable in turn; nested arrays are handled by the recursion.
        result[i] = transferableValue(ExternalObjectConverter.objectToObject(array[i], null));
      }
      return result;
    }
    return value;
  }

  private TabularDataHandler.Column[] getColumns() throws SQLException {
    if (myColumns == null) {
      ResultSetMetaData metaData = myResultSet.getMetaData();
      TabularDataHandler.Column[] columns = new TabularDataHandler.Column[metaData.getColumnCount()];
      for (int i = 0; i < columns.length; i++) {
        // Column numbers are kept 0-based here while JDBC metadata is 1-based, hence the i + 1;
        // readValue adds the 1 back when reading.
        columns[i] = new TabularDataHandler.Column(i, metaData.getColumnLabel(i + 1), metaData.getColumnType(i + 1),
                                                   metaData.getColumnTypeName(i + 1), metaData.getColumnClassName(i + 1));
      }
      myColumns = columns;
    }
    return myColumns;
  }

  /**
   * Bit strings of PostgreSQL are read as text, everything else as the object the driver gives.
   */
  private Object readValue(TabularDataHandler.Column column, String dialect) {
    try {
      Object value;
      // The dialect and type names must match exactly; every other column is read with getObject.
      if ("PostgresqlDialect".equals(dialect) && ("bit".equals(column.typeName) || "varbit".equals(column.typeName))) {
        value = myResultSet.getString(column.columnNum + 1);
      }
      else {
        value = myResultSet.getObject(column.columnNum + 1);
      }
      return transferableValue(ExternalObjectConverter.objectToObject(value, column));
    }
    catch (Exception e) {
      // Any failure in reading or converting one cell becomes that cell's failure text, so the
      // rest of the row and of the batch still load.
      return failedToLoad(e);
    }
  }

  public List<Object[]> getObjects(int count, String dialect) throws SQLException {
    return invoke(() -> {
      TabularDataHandler.Column[] columns = getColumns();
      List<Object[]> rows = new ArrayList<Object[]>();
      // The size check comes first, so a count of 0 or less returns an empty list without moving
      // the cursor. With a count of 100 and 30 rows left, 30 rows come back.
      while (rows.size() < count && myResultSet.next()) {
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
          row[i] = readValue(columns[i], dialect);
        }
        rows.add(row);
      }
      return rows;
    });
  }

  public int scrollToPosition(int first, int position) throws SQLException {
    return invoke(() -> {
      // Counts from first - 1 up to position. With first 1 and position 10 the cursor moves ten
      // times and 10 is returned; if only 4 rows remain, 4 is returned. When first - 1 is already
      // at or past position, no row is read and first - 1 is returned.
      int row = first - 1;
      while (row < position && myResultSet.next()) {
        row++;
      }
      return row;
    });
  }

  public boolean next() throws SQLException {
    return invoke(() -> myResultSet.next());
  }

  public boolean first() throws SQLException {
    return invoke(() -> myResultSet.first());
  }

  public int getRow() throws SQLException {
    return invoke(() -> myResultSet.getRow());
  }

  public int getType() throws SQLException {
    return invoke(() -> myResultSet.getType());
  }

  public int findColumn(String columnLabel) throws SQLException {
    return invoke(() -> myResultSet.findColumn(columnLabel));
  }

  public RemoteResultSetMetaData getMetaData() throws RemoteException, SQLException {
    return new RemoteResultSetMetaDataImpl(invoke(() -> myResultSet.getMetaData()));
  }

  public Object getObject(int columnIndex) throws SQLException {
    // An index outside the columns throws inside invoke and is reported as an SQLException. Unlike
    // readValue, a failure reading the value is thrown and not turned into text.
    TabularDataHandler.Column column = invoke(() -> getColumns()[columnIndex - 1]);
    return transferableValue(ExternalObjectConverter.objectToObject(invoke(() -> myResultSet.getObject(columnIndex)), column));
  }

  public Object getObject(String columnLabel) throws SQLException {
    return getObject(findColumn(columnLabel));
  }

  public String getString(int columnIndex) throws SQLException {
    return invoke(() -> myResultSet.getString(columnIndex));
  }

  public String getString(String columnLabel) throws SQLException {
    return invoke(() -> myResultSet.getString(columnLabel));
  }

  public int getInt(int columnIndex) throws SQLException {
    return invoke(() -> myResultSet.getInt(columnIndex));
  }

  public int getInt(String columnLabel) throws SQLException {
    return invoke(() -> myResultSet.getInt(columnLabel));
  }

  public short getShort(int columnIndex) throws SQLException {
    return invoke(() -> myResultSet.getShort(columnIndex));
  }

  public short getShort(String columnLabel) throws SQLException {
    return invoke(() -> myResultSet.getShort(columnLabel));
  }

  public boolean getBoolean(int columnIndex) throws SQLException {
    return invoke(() -> myResultSet.getBoolean(columnIndex));
  }

  public boolean getBoolean(String columnLabel) throws SQLException {
    return invoke(() -> myResultSet.getBoolean(columnLabel));
  }

  public byte[] getBytes(int columnIndex) throws SQLException {
    return invoke(() -> myResultSet.getBytes(columnIndex));
  }

  public Date getDate(int columnIndex) throws SQLException {
    return invoke(() -> myResultSet.getDate(columnIndex));
  }

  public Time getTime(int columnIndex) throws SQLException {
    return invoke(() -> myResultSet.getTime(columnIndex));
  }

  public RemoteBlob getBlob(int columnIndex) throws RemoteException, SQLException {
    Blob blob = invoke(() -> myResultSet.getBlob(columnIndex));
    return blob == null ? null : new RemoteBlobImpl(blob);
  }

  public RemoteClob getClob(int columnIndex) throws RemoteException, SQLException {
    Clob clob = invoke(() -> myResultSet.getClob(columnIndex));
    return clob == null ? null : new RemoteClobImpl(clob);
  }

  public void insertRow() throws SQLException {
    invokeVoid(() -> myResultSet.insertRow());
  }

  public void deleteRow() throws SQLException {
    invokeVoid(() -> myResultSet.deleteRow());
  }

  public RemoteStatement getStatement() {
    return myStatement;
  }

  public SQLWarning getWarnings() throws SQLException {
    // The driver's warning chain is copied into plain SQLWarnings; null stays null.
    return transferable(invoke(() -> myResultSet.getWarnings()));
  }

  public boolean isClosed() throws SQLException {
    return invoke(() -> myResultSet.isClosed());
  }

  public void close() throws SQLException {
    try {
      invokeVoid(() -> myResultSet.close());
    }
    finally {
      // Runs in finally, so the object stops being served even when the driver's close throws.
      unexport();
    }
  }
}
