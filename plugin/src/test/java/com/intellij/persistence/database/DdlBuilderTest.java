/*
 * Tests DbUtil's name helpers and the DdlBuilder statement builder without any database: qualified
 * names with parts left out, lookups among table data by name, schema and catalog, and how
 * newStatement ends or splits statements. Builder calls are chained, and getStatement reads what
 * has been built so far.
 */
package com.intellij.persistence.database;

import com.intellij.javaee.dataSource.DatabaseTableData;
import com.intellij.persistence.database.dialects.H2Dialect;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/** The rules that names and statements follow: qualified names, lookups by name, statements ended or split. */
class DdlBuilderTest {
  @Test
  void qualifiedNamesLeaveOutWhatIsEmptyOrImplied() {
    // An empty catalog is dropped just like a null one: "" with PUBLIC and T gives PUBLIC.T, and
    // DB with a null schema gives DB.T.
    assertEquals("PUBLIC.T", DbUtil.getQualifiedName("", "PUBLIC", "T"));
    assertEquals("DB.T", DbUtil.getQualifiedName("DB", null, "T"));

    DdlBuilder builder = new DdlBuilder().withDialect(H2Dialect.INSTANCE).qualifyReferences(true);
    // Trace with arguments name, schema, catalog, package. With no default schema, T in S of DB is
    // written in full as DB.S.T. After pushDefaultSchema("DB", "S") the same reference shrinks to
    // T, and U in OTHER of DB becomes OTHER.U. After the pop, F in S with package PKG gives
    // S.PKG.F.
    builder.qualifiedRef("T", "S", "DB", null).symbol(" ");
    builder.pushDefaultSchema("DB", "S").qualifiedRef("T", "S", "DB", null).symbol(" ").qualifiedRef("U", "OTHER", "DB", null).symbol(" ");
    builder.popDefaultSchema().qualifiedRef("F", "S", null, "PKG");
    assertEquals("DB.S.T T OTHER.U S.PKG.F", builder.getStatement());
    // Without qualifyReferences only the name is written, and the H2 dialect writes the lower-case
    // t quoted.
    assertEquals("\"t\"", new DdlBuilder().withDialect(H2Dialect.INSTANCE).qualifiedRef("t", "S", "DB", null).getStatement());
  }

  @Test
  void elementsAreFoundByNameExactMatchesFirst() {
    DatabaseTableData upper = new DatabaseTableData("T", "PUBLIC", "DB", "TABLE", null);
    DatabaseTableData lower = new DatabaseTableData("t", "PUBLIC", "DB", "TABLE", null);
    DatabaseTableData other = new DatabaseTableData("U", "OTHER", "DB", "TABLE", null);
    List<DatabaseTableData> tables = List.of(upper, lower, other);
    // "t" finds lower although upper comes first in the list. "T" with a null catalog finds upper.
    // "u" with no schema finds U, and "other"/"db" match OTHER/DB, ignoring case. U in PUBLIC
    // finds nothing, since U lives in OTHER.
    assertSame(lower, DbUtil.findElement("t", "PUBLIC", "DB", tables));
    assertSame(upper, DbUtil.findElement("T", "PUBLIC", null, tables));
    assertSame(other, DbUtil.findElement("u", null, null, tables));
    assertSame(other, DbUtil.findElement("U", "other", "db", tables));
    assertNull(DbUtil.findElement("U", "PUBLIC", null, tables));
    assertSame(lower, DbUtil.findByName("t", tables));
  }

  @Test
  void statementsAreEndedOrSplit() {
    // Two newStatement calls in a row still give one separator, a semicolon and a newline, so no
    // empty statement is written between DROP and CREATE.
    DdlBuilder ended = new DdlBuilder().keyword("DROP").newStatement().newStatement().keyword("CREATE");
    assertEquals("DROP;\nCREATE", ended.getStatement());

    // With splitStatements the builder also keeps each statement separate for getStatements, while
    // getStatement still joins them as before.
    DdlBuilder split = new DdlBuilder().splitStatements(true).keyword("DROP").newStatement().keyword("CREATE");
    assertEquals(List.of("DROP", "CREATE"), split.getStatements());
    assertEquals("DROP;\nCREATE", split.getStatement());
  }
}
