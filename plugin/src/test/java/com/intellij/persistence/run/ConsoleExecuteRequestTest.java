/*
 * Calls the private static ConsoleExecuteRequest.getOffsetFromErrorMessage by reflection with a
 * dialect, a database error message and the query. It then checks the zero-based offset in the
 * query that each dialect's message form points to.
 */
package com.intellij.persistence.run;

import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.dialects.DerbyDialect;
import com.intellij.persistence.database.dialects.H2Dialect;
import com.intellij.persistence.database.dialects.HsqldbDialect;
import com.intellij.persistence.database.dialects.MysqlDialect;
import com.intellij.persistence.database.dialects.PostgresqlDialect;
import com.intellij.persistence.database.dialects.SqliteDialect;
import com.intellij.persistence.database.dialects.TsqlDialect;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Where a database's error message puts the error in the statement, per dialect. */
class ConsoleExecuteRequestTest {
  private static int offset(DatabaseDialect dialect, String message, String query) throws Exception {
    // setAccessible opens the private method to the test, and invoke gets null as the receiver
    // because the method is static.
    Method method = ConsoleExecuteRequest.class.getDeclaredMethod("getOffsetFromErrorMessage", DatabaseDialect.class, String.class, String.class);
    method.setAccessible(true);
    return (Integer)method.invoke(null, dialect, message, query);
  }

  @Test
  void errorPositionFromTheMessage() throws Exception {
    String query = "select * fro t";
    // Position: 10 counts from one, so fro at index 9.
    assertEquals(9, offset(PostgresqlDialect.INSTANCE, "ERROR: syntax error at or near \"fro\"\n  Position: 10", query));
    assertEquals(9, offset(MysqlDialect.INSTANCE, "You have an error in your SQL syntax; check the manual for the right syntax to use near 'fro t' at line 1", query));
    assertEquals(27, offset(MysqlDialect.INSTANCE, "You have an error in your SQL syntax near 'y' at line 2", "select x, y\nfrom t where x y"));
    assertEquals(9, offset(TsqlDialect.INSTANCE, "Incorrect syntax near 'fro'.", query));
    assertEquals(9, offset(SqliteDialect.INSTANCE, "[SQLITE_ERROR] SQL error or missing database (near \"fro\": syntax error)", query));
    assertEquals(13, offset(DerbyDialect.INSTANCE, "Syntax error: Encountered \"t\" at line 2, column 5.", "select *\nfro t"));
    // The upper-case token FRO still finds fro at 9.
    assertEquals(9, offset(HsqldbDialect.INSTANCE, "unexpected token: FRO : line: 1", query));
    // a message in another form, and a dialect without a form, give the statement's start
    assertEquals(0, offset(PostgresqlDialect.INSTANCE, "ERROR: relation \"t\" does not exist", query));
    // H2's message marks the spot with [*], yet the result here is 0, the statement's start.
    assertEquals(0, offset(H2Dialect.INSTANCE, "Syntax error in SQL statement \"select * [*]fro t\"", query));
  }
}
