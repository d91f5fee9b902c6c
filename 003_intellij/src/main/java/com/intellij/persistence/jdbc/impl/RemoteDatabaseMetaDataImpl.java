/*
 * Serves a connection's DatabaseMetaData to the IDE as a remote object. Scalar answers are read
 * from the driver through invoke and returned unchanged. Every method that yields a ResultSet goes
 * through wrap, which turns the result into a new RemoteResultSetImpl, so each metadata query
 * becomes its own remote result set. The connection given at construction is kept only to be
 * handed back by getConnection.
 */
package com.intellij.persistence.jdbc.impl;

import com.intellij.persistence.jdbc.RemoteConnection;
import com.intellij.persistence.jdbc.RemoteDatabaseMetaData;
import com.intellij.persistence.jdbc.RemoteResultSet;

import java.rmi.RemoteException;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

public class RemoteDatabaseMetaDataImpl extends RemoteObjectImpl implements RemoteDatabaseMetaData {
  /**
   * The driver metadata that every call reads; it is never replaced.
   */
  private final DatabaseMetaData myMetaData;
  /**
   * The remote connection this metadata came from, returned by getConnection without asking the
   * driver.
   */
  private final RemoteConnectionImpl myConnection;

  public RemoteDatabaseMetaDataImpl(DatabaseMetaData metaData, RemoteConnectionImpl connection) throws RemoteException {
    myMetaData = metaData;
    myConnection = connection;
  }

  /**
   * Runs the call through invoke, then wraps a non-null result in a RemoteResultSetImpl, passing
   * null as its second argument. A null result is returned as null, so no remote object is made
   * for it. Creating the wrapper can throw RemoteException.
   */
  private RemoteResultSet wrap(Call<ResultSet> call) throws RemoteException, SQLException {
    ResultSet resultSet = invoke(call);
    return resultSet == null ? null : new RemoteResultSetImpl(resultSet, null);
  }

  public String getDatabaseProductName() throws SQLException {
    return invoke(() -> myMetaData.getDatabaseProductName());
  }

  public String getDatabaseProductVersion() throws SQLException {
    return invoke(() -> myMetaData.getDatabaseProductVersion());
  }

  public String getUserName() throws SQLException {
    return invoke(() -> myMetaData.getUserName());
  }

  public String getCatalogTerm() throws SQLException {
    return invoke(() -> myMetaData.getCatalogTerm());
  }

  public String getIdentifierQuoteString() throws SQLException {
    return invoke(() -> myMetaData.getIdentifierQuoteString());
  }

  public boolean isReadOnly() throws SQLException {
    return invoke(() -> myMetaData.isReadOnly());
  }

  /**
   * These six flags tell how the database treats the case of identifiers, unquoted and quoted:
   * whether mixed case is kept as written, or folded to upper or lower case.
   */
  public boolean supportsMixedCaseIdentifiers() throws SQLException {
    return invoke(() -> myMetaData.supportsMixedCaseIdentifiers());
  }

  public boolean storesUpperCaseIdentifiers() throws SQLException {
    return invoke(() -> myMetaData.storesUpperCaseIdentifiers());
  }

  public boolean storesLowerCaseIdentifiers() throws SQLException {
    return invoke(() -> myMetaData.storesLowerCaseIdentifiers());
  }

  public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
    return invoke(() -> myMetaData.supportsMixedCaseQuotedIdentifiers());
  }

  public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
    return invoke(() -> myMetaData.storesUpperCaseQuotedIdentifiers());
  }

  public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
    return invoke(() -> myMetaData.storesLowerCaseQuotedIdentifiers());
  }

  /**
   * Each of these calls returns a fresh remote result set, so two calls for the catalogs give two
   * separate objects.
   */
  public RemoteResultSet getCatalogs() throws RemoteException, SQLException {
    return wrap(() -> myMetaData.getCatalogs());
  }

  public RemoteResultSet getSchemas() throws RemoteException, SQLException {
    return wrap(() -> myMetaData.getSchemas());
  }

  public RemoteResultSet getSchemas(String catalog, String schemaPattern) throws RemoteException, SQLException {
    return wrap(() -> myMetaData.getSchemas(catalog, schemaPattern));
  }

  public RemoteResultSet getTableTypes() throws RemoteException, SQLException {
    return wrap(() -> myMetaData.getTableTypes());
  }

  /**
   * The arguments are passed unchanged, so JDBC's rules apply: % and _ are wildcards in patterns,
   * and a null catalog or schema does not narrow the search.
   */
  public RemoteResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
    throws RemoteException, SQLException {
    return wrap(() -> myMetaData.getTables(catalog, schemaPattern, tableNamePattern, types));
  }

  public RemoteResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
    throws RemoteException, SQLException {
    return wrap(() -> myMetaData.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern));
  }

  public RemoteResultSet getPrimaryKeys(String catalog, String schema, String table) throws RemoteException, SQLException {
    return wrap(() -> myMetaData.getPrimaryKeys(catalog, schema, table));
  }

  public RemoteResultSet getImportedKeys(String catalog, String schema, String table) throws RemoteException, SQLException {
    return wrap(() -> myMetaData.getImportedKeys(catalog, schema, table));
  }

  public RemoteResultSet getExportedKeys(String catalog, String schema, String table) throws RemoteException, SQLException {
    return wrap(() -> myMetaData.getExportedKeys(catalog, schema, table));
  }

  /**
   * unique and approximate go straight to the driver: the first limits the rows to unique indexes,
   * and the second allows statistics that may be out of date.
   */
  public RemoteResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
    throws RemoteException, SQLException {
    return wrap(() -> myMetaData.getIndexInfo(catalog, schema, table, unique, approximate));
  }

  public RemoteResultSet getVersionColumns(String catalog, String schema, String table) throws RemoteException, SQLException {
    return wrap(() -> myMetaData.getVersionColumns(catalog, schema, table));
  }

  public RemoteResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
    throws RemoteException, SQLException {
    return wrap(() -> myMetaData.getProcedures(catalog, schemaPattern, procedureNamePattern));
  }

  public RemoteResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern)
    throws RemoteException, SQLException {
    return wrap(() -> myMetaData.getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern));
  }

  public RemoteResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern)
    throws RemoteException, SQLException {
    return wrap(() -> myMetaData.getAttributes(catalog, schemaPattern, typeNamePattern, attributeNamePattern));
  }

  /**
   * Returns the stored connection without calling the driver, so this method throws neither
   * SQLException nor RemoteException.
   */
  public RemoteConnection getConnection() {
    return myConnection;
  }
}
