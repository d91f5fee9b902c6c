package com.intellij.persistence.jdbc;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The JDBC driver of the driver process, seen from the IDE as a {@link java.sql.Driver}: each
 * method stands for the driver method of the same name and parameters.
 */
public interface RemoteDriver extends Remote {
  RemoteConnection connect(String url, Properties info) throws RemoteException, SQLException;

  boolean acceptsURL(String url) throws RemoteException, SQLException;

  DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws RemoteException, SQLException;

  int getMajorVersion() throws RemoteException;

  int getMinorVersion() throws RemoteException;

  boolean jdbcCompliant() throws RemoteException;
}
