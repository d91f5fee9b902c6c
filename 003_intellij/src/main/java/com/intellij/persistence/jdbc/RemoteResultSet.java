package com.intellij.persistence.jdbc;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.util.List;

/**
 * A result set of the driver process, seen from the IDE as a {@link java.sql.ResultSet}. Rows are
 * best fetched many at a time with {@link #getObjects}.
 */
public interface RemoteResultSet extends Remote {
  /**
   * Reads up to count rows from the current position on, each value made transferable: LOBs and
   * long texts become {@link LobInfo}s, values of unknown classes their text.
   *
   * @param dialect the simple class name of the database dialect, for database specific reading
   * @return the rows read; fewer than count when the result set ended
   */
  List<Object[]> getObjects(int count, String dialect) throws RemoteException, SQLException;

  /**
   * Moves the cursor from the row before first to the given row, e.g. (1, 10) skips ten rows.
   *
   * @return the number of the row the cursor stands on, smaller than position when the result set
   * ended first
   */
  int scrollToPosition(int first, int position) throws RemoteException, SQLException;

  boolean next() throws RemoteException, SQLException;

  boolean first() throws RemoteException, SQLException;

  int getRow() throws RemoteException, SQLException;

  int getType() throws RemoteException, SQLException;

  int findColumn(String columnLabel) throws RemoteException, SQLException;

  RemoteResultSetMetaData getMetaData() throws RemoteException, SQLException;

  Object getObject(int columnIndex) throws RemoteException, SQLException;

  Object getObject(String columnLabel) throws RemoteException, SQLException;

  String getString(int columnIndex) throws RemoteException, SQLException;

  String getString(String columnLabel) throws RemoteException, SQLException;

  int getInt(int columnIndex) throws RemoteException, SQLException;

  int getInt(String columnLabel) throws RemoteException, SQLException;

  short getShort(int columnIndex) throws RemoteException, SQLException;

  short getShort(String columnLabel) throws RemoteException, SQLException;

  boolean getBoolean(int columnIndex) throws RemoteException, SQLException;

  boolean getBoolean(String columnLabel) throws RemoteException, SQLException;

  byte[] getBytes(int columnIndex) throws RemoteException, SQLException;

  Date getDate(int columnIndex) throws RemoteException, SQLException;

  Time getTime(int columnIndex) throws RemoteException, SQLException;

  RemoteBlob getBlob(int columnIndex) throws RemoteException, SQLException;

  RemoteClob getClob(int columnIndex) throws RemoteException, SQLException;

  void insertRow() throws RemoteException, SQLException;

  void deleteRow() throws RemoteException, SQLException;

  RemoteStatement getStatement() throws RemoteException, SQLException;

  SQLWarning getWarnings() throws RemoteException, SQLException;

  boolean isClosed() throws RemoteException, SQLException;

  void close() throws RemoteException, SQLException;
}
