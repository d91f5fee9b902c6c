/*
 * Declares the metadata calls the IDE makes on a connection of the driver process. Plain answers
 * such as names, terms and flags cross as values. Every catalog query returns a remote result set
 * that the IDE reads like any other. getConnection leads back to the remote connection the
 * metadata belongs to.
 */
package com.intellij.persistence.jdbc;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;

/**
 * The metadata of a connection of the driver process, seen from the IDE as a
 * {@link java.sql.DatabaseMetaData}.
 */
public interface RemoteDatabaseMetaData extends Remote {
  String getDatabaseProductName() throws RemoteException, SQLException;

  String getDatabaseProductVersion() throws RemoteException, SQLException;

  String getUserName() throws RemoteException, SQLException;

  String getCatalogTerm() throws RemoteException, SQLException;

  String getIdentifierQuoteString() throws RemoteException, SQLException;

  boolean isReadOnly() throws RemoteException, SQLException;

  /**
   * These six identifier flags follow JDBC: the supports methods say whether mixed case is kept as
   * written, and the stores methods say which single case unquoted or quoted names are folded to.
   */
  boolean supportsMixedCaseIdentifiers() throws RemoteException, SQLException;

  boolean storesUpperCaseIdentifiers() throws RemoteException, SQLException;

  boolean storesLowerCaseIdentifiers() throws RemoteException, SQLException;

  boolean supportsMixedCaseQuotedIdentifiers() throws RemoteException, SQLException;

  boolean storesUpperCaseQuotedIdentifiers() throws RemoteException, SQLException;

  boolean storesLowerCaseQuotedIdentifiers() throws RemoteException, SQLException;

  RemoteResultSet getCatalogs() throws RemoteException, SQLException;

  RemoteResultSet getSchemas() throws RemoteException, SQLException;

  RemoteResultSet getSchemas(String catalog, String schemaPattern) throws RemoteException, SQLException;

  RemoteResultSet getTableTypes() throws RemoteException, SQLException;

  /**
   * As in JDBC, the pattern arguments accept % and _ wildcards, a null catalog or schema does not
   * narrow the search, and a null types array returns all table types.
   */
  RemoteResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws RemoteException, SQLException;

  RemoteResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
    throws RemoteException, SQLException;

  RemoteResultSet getPrimaryKeys(String catalog, String schema, String table) throws RemoteException, SQLException;

  RemoteResultSet getImportedKeys(String catalog, String schema, String table) throws RemoteException, SQLException;

  RemoteResultSet getExportedKeys(String catalog, String schema, String table) throws RemoteException, SQLException;

  /**
   * unique limits the rows to unique indexes; approximate lets the driver return statistics that
   * may be out of date.
   */
  RemoteResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
    throws RemoteException, SQLException;

  RemoteResultSet getVersionColumns(String catalog, String schema, String table) throws RemoteException, SQLException;

  RemoteResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws RemoteException, SQLException;

  RemoteResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern)
    throws RemoteException, SQLException;

  RemoteResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern)
    throws RemoteException, SQLException;

  RemoteConnection getConnection() throws RemoteException, SQLException;
}
