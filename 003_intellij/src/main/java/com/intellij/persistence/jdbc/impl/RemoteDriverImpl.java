/*
 * Serves one JDBC driver over RMI. getDriver creates the driver on first use, and connect,
 * acceptsURL and getPropertyInfo run it through invoke so its exceptions reach the IDE as plain
 * SQLExceptions. Connections are returned as new RemoteConnectionImpl wrappers, and each property
 * description is sent as a TransferablePropertyInfo, which is written as PropertyInfoData and read
 * back as a plain DriverPropertyInfo. The version and compliance queries answer 0 or false instead
 * of failing when the driver cannot be loaded.
 */
package com.intellij.persistence.jdbc.impl;

import com.intellij.persistence.jdbc.RemoteConnection;
import com.intellij.persistence.jdbc.RemoteDriver;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The JDBC driver of the driver process. The driver class is loaded on first use, so a missing
 * driver jar is reported as a connection error.
 */
public class RemoteDriverImpl extends RemoteObjectImpl implements RemoteDriver {
  private final String myDriverClass;
  /**
   * Null until the first successful load; a failed load leaves it null, so the next call tries
   * again.
   */
  private Driver myDriver;

  public RemoteDriverImpl(String driverClass) throws RemoteException {
    myDriverClass = driverClass;
  }

  /**
   * Synchronized so that concurrent remote calls create at most one driver instance. Both failures
   * carry SQL state 08001, the standard state for a client that cannot establish a connection.
   */
  private synchronized Driver getDriver() throws SQLException {
    if (myDriver == null) {
      try {
        myDriver = (Driver)Class.forName(myDriverClass).getDeclaredConstructor().newInstance();
      }
      catch (ClassNotFoundException e) {
        throw new SQLException("Driver class '" + myDriverClass + "' not found: its jar is not on the driver class path", "08001");
      }
      catch (Exception | LinkageError e) {
        // LinkageError is caught as well, so a class built for a newer JVM or missing a dependency
        // comes back as an SQLException instead of an error from the remote call.
        throw new SQLException("Cannot load driver class '" + myDriverClass + "': " + e, "08001");
      }
    }
    return myDriver;
  }

  public RemoteConnection connect(String url, Properties info) throws RemoteException, SQLException {
    // The driver returns null when the URL is not one it handles, and that null is passed on
    // instead of exporting a wrapper.
    Connection connection = invoke(() -> getDriver().connect(url, info));
    return connection == null ? null : new RemoteConnectionImpl(connection);
  }

  public boolean acceptsURL(String url) throws SQLException {
    return invoke(() -> getDriver().acceptsURL(url));
  }

  /**
   * The properties come as copies that are read back in the IDE as plain DriverPropertyInfo.
   */
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    DriverPropertyInfo[] infos = invoke(() -> getDriver().getPropertyInfo(url, info));
    // A null array from the driver becomes an empty one.
    DriverPropertyInfo[] result = new DriverPropertyInfo[infos == null ? 0 : infos.length];
    for (int i = 0; i < result.length; i++) {
      result[i] = new TransferablePropertyInfo(infos[i]);
    }
    return result;
  }

  public int getMajorVersion() throws RemoteException {
    try {
      return getDriver().getMajorVersion();
    }
    catch (SQLException e) {
      return 0;
    }
  }

  public int getMinorVersion() throws RemoteException {
    try {
      return getDriver().getMinorVersion();
    }
    catch (SQLException e) {
      return 0;
    }
  }

  public boolean jdbcCompliant() throws RemoteException {
    try {
      return getDriver().jdbcCompliant();
    }
    catch (SQLException e) {
      return false;
    }
  }

  /**
   * Written as a PropertyInfoData and read back as a plain DriverPropertyInfo.
   */
  private static class TransferablePropertyInfo extends DriverPropertyInfo implements Serializable {
    TransferablePropertyInfo(DriverPropertyInfo info) {
      super(info.name, info.value);
      description = info.description;
      required = info.required;
      choices = info.choices;
    }

    /**
     * Replaces this object in the stream, so the DriverPropertyInfo subclass itself is never
     * written.
     */
    private Object writeReplace() throws ObjectStreamException {
      return new PropertyInfoData(name, value, description, required, choices);
    }
  }

  private static class PropertyInfoData implements Serializable {
    private final String name;
    private final String value;
    private final String description;
    private final boolean required;
    private final String[] choices;

    PropertyInfoData(String name, String value, String description, boolean required, String[] choices) {
      this.name = name;
      this.value = value;
      this.description = description;
      this.required = required;
      this.choices = choices;
    }

    /**
     * Rebuilds a standard DriverPropertyInfo on reading; the choices array is handed over as it
     * was read, not copied.
     */
    private Object readResolve() throws ObjectStreamException {
      DriverPropertyInfo info = new DriverPropertyInfo(name, value);
      info.description = description;
      info.required = required;
      info.choices = choices;
      return info;
    }
  }
}
