/*
 * Checks how a recognized config provider reads JDBC URLs. findFirstApplicableDbTypeOrDefault
 * picks a DatabaseType, tryToParse splits a URL into a DatabaseUrl for its vendor, and the guess
 * methods derive a data source name, a driver class or a sample URL. The parse helpers flatten
 * each result into its toString, its toDbDialogUrl and its dataSourceItemName joined by spaces, so
 * that one assertion covers all three. Both tests share a single Provider that adds nothing to the
 * base class.
 */
package com.intellij.persistence.database.config.impl;

import com.intellij.persistence.database.ConfigDataSourcePropertyInfo;
import com.intellij.persistence.database.config.impl.urlParser.DatabaseType;
import com.intellij.persistence.database.config.impl.urlParser.DatabaseUrl;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** JDBC URLs recognised by vendor and parsed, as a recognized config provider does. */
class RecognizedDataSourceConfigProviderImplTest {
  /** A provider as a framework's one extends the base class. */
  private static class Provider extends RecognizedDataSourceConfigProviderImpl<ConfigDataSourcePropertyInfo> {
  }

  /**
   * One instance is shared by every call in both tests.
   */
  private static final Provider PROVIDER = new Provider();

  /**
   * Passes null for the database name, host and port, so only the URL decides the result.
   */
  private static String parse(String url) {
    return parse(url, null, null, null);
  }

  /** The parsed URL's parts, how it goes back into the dialog and the data source's name; null when not recognised. */
  private static String parse(String url, String databaseName, String host, Integer port) {
    // A null result means the URL was not recognised; it is passed on as null so that assertNull
    // can check it.
    DatabaseUrl parsed = PROVIDER.tryToParse(url, databaseName, host, port);
    return parsed == null ? null : parsed + " " + parsed.toDbDialogUrl() + " " + parsed.dataSourceItemName();
  }

  @Test
  void recognisesTheVendorAndPartsOfAUrl() {
    assertEquals(DatabaseType.ORACLE, PROVIDER.findFirstApplicableDbTypeOrDefault("jdbc:oracle:thin:@host:1521:ORCL"));
    // The SID form host:port:SID keeps the SID, and the item name is sid@host.
    assertEquals("OracleServiceUrl(host=host, port=1521, service=null, sid=ORCL) jdbc:oracle:thin:@host:1521:ORCL ORCL@host",
                 parse("jdbc:oracle:thin:@host:1521:ORCL"));
    // The //host:port/service form fills service instead of sid, and the item name uses the
    // service.
    assertEquals("OracleServiceUrl(host=host, port=1521, service=orclpdb1.example.com, sid=null) " +
                 "jdbc:oracle:thin:@//host:1521/orclpdb1.example.com orclpdb1.example.com@host",
                 parse("jdbc:oracle:thin:@//host:1521/orclpdb1.example.com"));
    // The scott/tiger credentials appear neither in the parsed parts nor in the dialog URL.
    assertEquals("OracleServiceUrl(host=host, port=1521, service=null, sid=ORCL) jdbc:oracle:thin:@host:1521:ORCL ORCL@host",
                 parse("jdbc:oracle:thin:scott/tiger@host:1521:ORCL"));
    assertEquals(DatabaseType.POSTGRESQL, PROVIDER.findFirstApplicableDbTypeOrDefault("jdbc:postgresql://db.example.com:5432/shop"));
    assertEquals("CommonDatabaseUrl(scheme=jdbc:postgresql, host=db.example.com, port=5432, databaseName=shop) " +
                 "jdbc:postgresql://db.example.com:5432/shop shop@db.example.com", parse("jdbc:postgresql://db.example.com:5432/shop"));
    assertEquals(DatabaseType.MYSQL, PROVIDER.findFirstApplicableDbTypeOrDefault("jdbc:mysql://localhost:3306/app?useSSL=false"));
    // The ?useSSL=false query is dropped from the dialog URL.
    assertEquals("CommonDatabaseUrl(scheme=jdbc:mysql, host=localhost, port=3306, databaseName=app) jdbc:mysql://localhost:3306/app app@localhost",
                 parse("jdbc:mysql://localhost:3306/app?useSSL=false"));
    assertEquals(DatabaseType.H2, PROVIDER.findFirstApplicableDbTypeOrDefault("jdbc:h2:file:/data/test"));
    // An embedded URL has no host, so the item name is only the last path segment, "test".
    assertEquals("EmbeddedDatabaseUrl(prefix=jdbc:h2:file:, databaseName=/data/test) jdbc:h2:file:/data/test test", parse("jdbc:h2:file:/data/test"));
    assertEquals(DatabaseType.SQLITE, PROVIDER.findFirstApplicableDbTypeOrDefault("jdbc:sqlite:/data/app.db"));
    // The SQLite item name keeps the file's extension, "app.db".
    assertEquals("EmbeddedDatabaseUrl(prefix=jdbc:sqlite:, databaseName=/data/app.db) jdbc:sqlite:/data/app.db app.db", parse("jdbc:sqlite:/data/app.db"));
    assertNull(parse("no jdbc url"));
  }

  @Test
  void eachUrlForm() {
    // An oci URL is rewritten into the thin //host:port/service form for the dialog.
    assertEquals("OracleServiceUrl(host=oh, port=1521, service=svc, sid=null) jdbc:oracle:thin:@//oh:1521/svc svc@oh", parse("jdbc:oracle:oci://oh:1521/svc"));
    // The named instance after the backslash is kept, while encrypt=true is dropped.
    assertEquals("SqlServerDatabaseUrl(host=srv, instance=inst, port=1433, databaseName=sales) jdbc:sqlserver://srv\\inst:1433;databaseName=sales sales@srv",
                 parse("jdbc:sqlserver://srv\\inst:1433;encrypt=true;databaseName=sales"));
    // A jTDS URL comes out in sqlserver form, with the database taken from its path and user=u
    // dropped.
    assertEquals("SqlServerDatabaseUrl(host=srv, instance=null, port=1433, databaseName=sales) jdbc:sqlserver://srv:1433;databaseName=sales sales@srv",
                 parse("jdbc:jtds:sqlserver://srv:1433/sales;user=u"));
    assertEquals("SybaseDatabaseUrl(host=syb, port=5000, databaseName=pubs) jdbc:sybase:Tds:syb:5000/pubs pubs@syb", parse("jdbc:sybase:Tds:syb:5000/pubs"));
    assertEquals("CommonDatabaseUrl(scheme=jdbc:hsqldb:hsql, host=hs, port=9001, databaseName=xdb) jdbc:hsqldb:hsql://hs:9001/xdb xdb@hs",
                 parse("jdbc:hsqldb:hsql://hs:9001/xdb;ifexists=true"));
    assertEquals("EmbeddedDatabaseUrl(prefix=jdbc:hsqldb:mem:, databaseName=test) jdbc:hsqldb:mem:test test", parse("jdbc:hsqldb:mem:test"));
    assertEquals("CommonDatabaseUrl(scheme=jdbc:derby, host=dh, port=1527, databaseName=db) jdbc:derby://dh:1527/db db@dh", parse("jdbc:derby://dh:1527/db;create=true"));
    assertEquals("EmbeddedDatabaseUrl(prefix=jdbc:derby:memory:, databaseName=demo) jdbc:derby:memory:demo demo", parse("jdbc:derby:memory:demo;create=true"));
    // The ~/test path is kept whole as the database name, and MODE=Oracle is dropped.
    assertEquals("CommonDatabaseUrl(scheme=jdbc:h2:tcp, host=h2host, port=9092, databaseName=~/test) jdbc:h2:tcp://h2host:9092/~/test ~/test@h2host",
                 parse("jdbc:h2:tcp://h2host:9092/~/test;MODE=Oracle"));
    assertEquals("EmbeddedDatabaseUrl(prefix=jdbc:h2:mem:, databaseName=x) jdbc:h2:mem:x x", parse("jdbc:h2:mem:x;DB_CLOSE_DELAY=-1"));
    // An empty SQLite path is read as ":memory:".
    assertEquals("EmbeddedDatabaseUrl(prefix=jdbc:sqlite:, databaseName=:memory:) jdbc:sqlite::memory: :memory:", parse("jdbc:sqlite:"));
    // values still to be filled in are not guessed at
    assertNull(parse("jdbc:postgresql://${DB_HOST}:5432/app"));
    // a host or port given beside the URL wins; a database named beside it fills in only what the URL leaves out
    assertEquals("CommonDatabaseUrl(scheme=jdbc:postgresql, host=other, port=6000, databaseName=shop) jdbc:postgresql://other:6000/shop shop@other",
                 parse("jdbc:postgresql://db:5432/shop", "beside", "other", 6000));
    // The URL's path is empty here, so the database named beside it fills the gap; host and port
    // stay those of the URL.
    assertEquals("CommonDatabaseUrl(scheme=jdbc:mysql, host=db, port=3306, databaseName=beside) jdbc:mysql://db:3306/beside beside@db",
                 parse("jdbc:mysql://db:3306/", "beside", null, null));
    // the vendor names the data source and picks the driver; an unknown one is taken as MySQL
    assertEquals("mariadb@m", PROVIDER.guessDefaultDatasourceName("jdbc:mariadb://m/x", "m"));
    assertEquals("org.h2.Driver", PROVIDER.guessDriverClass("jdbc:h2:mem:x"));
    // An unrecognised URL falls back to the MySQL sample.
    assertEquals("jdbc:mysql://localhost:3306/mysql", PROVIDER.guessSampleUrl("whatever"));
  }
}
