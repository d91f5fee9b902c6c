/*
 * Checks the three dialects against fixed expected text: first how quoteIdentifier quotes a name
 * in each dialect, then a list of DDL forms built from one shared table model. The static block
 * wires the table's columns, primary key, foreign key and index into TABLE through a single
 * updateState call, so every form reads the same state. Each expected array holds one string per
 * dialect, in the order of DIALECTS. Each form gets a fresh builder from builder(), so no
 * statement carries over into the next.
 */
package com.intellij.persistence.database.dialects;

import com.intellij.javaee.dataSource.DatabaseForeignKey;
import com.intellij.javaee.dataSource.DatabaseTableData;
import com.intellij.javaee.dataSource.DatabaseTableFieldData;
import com.intellij.javaee.dataSource.DatabaseTableKey;
import com.intellij.persistence.database.DatabaseForeignKeyInfo;
import com.intellij.persistence.database.DdlBuilder;
import org.junit.jupiter.api.Test;

import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The rules the DDL jobs rest on: how each database quotes and folds names, and the text of each DDL form the jobs write. */
class DatabaseDialectTest {
  /**
   * The order here is the order of every expected array: H2, then PostgreSQL, then MySQL.
   * Reordering it without reordering the strings would pair each text with the wrong dialect.
   */
  private static final DatabaseDialect[] DIALECTS = {H2Dialect.INSTANCE, PostgresqlDialect.INSTANCE, MysqlDialect.INSTANCE};

  /**
   * Asserts one name against all three dialects with the flags false and true. The failure message
   * names the dialect and the input name, so a mismatch can be traced to both.
   */
  private static void assertQuoted(String name, String h2, String postgresql, String mysql) {
    String[] expected = {h2, postgresql, mysql};
    for (int i = 0; i < DIALECTS.length; i++) {
      assertEquals(expected[i], DIALECTS[i].quoteIdentifier(name, false, true), DIALECTS[i] + ": " + name);
    }
  }

  @Test
  void aNameIsQuotedWhereEachDatabaseNeedsIt() {
    // A space or a reserved word needs quotes in all three dialects, each with its own quote mark:
    // double quotes for H2 and PostgreSQL, backticks for MySQL.
    assertQuoted("Order Items", "\"Order Items\"", "\"Order Items\"", "`Order Items`");
    assertQuoted("select", "\"select\"", "\"select\"", "`select`");
    // words that only some of them reserve
    assertQuoted("VALUE", "\"VALUE\"", "\"VALUE\"", "VALUE");
    assertQuoted("only", "\"only\"", "\"only\"", "only");
    // Among these dialects only H2 leaves INDEX bare, so which words are reserved differs per
    // dialect.
    assertQuoted("INDEX", "INDEX", "\"INDEX\"", "`INDEX`");
    // A leading digit forces quotes in all three dialects.
    assertQuoted("1st", "\"1st\"", "\"1st\"", "`1st`");
    // A quote mark inside the name is doubled only when it is the dialect's own quote mark. Here
    // the double quote is doubled in H2 and PostgreSQL but stays single inside MySQL backticks;
    // the next line shows the reverse for a backtick.
    assertQuoted("a\"b", "\"a\"\"b\"", "\"a\"\"b\"", "`a\"b`");
    assertQuoted("a`b", "\"a`b\"", "\"a`b\"", "`a``b`");
    // the case that names without quotes are folded to: H2 upper, PostgreSQL lower, MySQL keeps it
    assertQuoted("NAME", "NAME", "\"NAME\"", "NAME");
    assertQuoted("name", "\"name\"", "name", "name");
    // Mixed case is quoted wherever folding would change it, so only MySQL leaves Name bare.
    assertQuoted("Name", "\"Name\"", "\"Name\"", "Name");
    // With the last flag false, PostgreSQL leaves the upper-case NAME bare, although with that
    // flag true it quotes it above.
    assertEquals("NAME", PostgresqlDialect.INSTANCE.quoteIdentifier("NAME", false, false));
    // With the middle flag true, MySQL quotes even id, a name it otherwise leaves bare.
    assertEquals("`id`", MysqlDialect.INSTANCE.quoteIdentifier("id", true, false));
  }

  /** A table "Order Items" in schema shop, with a primary key, a foreign key to person, an index and a column named select. */
  private static final DatabaseTableData TABLE = new DatabaseTableData("Order Items", "shop", null, "TABLE", null);
  /**
   * As the expected DDL shows, the sixth argument is whether the column may be null: true for Name
   * gives no NOT NULL, while false for select gives NOT NULL. Size 10 and scale 2 print as
   * DECIMAL(10,2).
   */
  private static final DatabaseTableFieldData NAME = new DatabaseTableFieldData("Name", "VARCHAR", Types.VARCHAR, 40, 0, true, TABLE);
  private static final DatabaseTableFieldData SELECT = new DatabaseTableFieldData("select", "DECIMAL", Types.DECIMAL, 10, 2, false, TABLE);
  private static final DatabaseTableKey PRIMARY_KEY;
  /**
   * The first table owns the key and the second is the table it references.
   */
  private static final DatabaseForeignKey FOREIGN_KEY = new DatabaseForeignKey(TABLE, new DatabaseTableData("person", "shop", null, "TABLE", null));
  /**
   * An index over Name alone; CREATE TABLE writes it as a separate CREATE INDEX after the table.
   */
  private static final DatabaseTableKey INDEX = new DatabaseTableKey("idx_name", false, NAME);

  static {
    // The columns, keys and index are gathered in one State and applied to TABLE at the end. The
    // fields above hold the same objects that the forms later pass in.
    DatabaseTableData.State state = new DatabaseTableData.State();
    DatabaseTableFieldData id = new DatabaseTableFieldData("id", "INTEGER", Types.INTEGER, 10, 0, false, TABLE);
    SELECT.setDefault("0");
    // The order of this list is the order in which the columns appear in the CREATE TABLE text.
    state.columns.addAll(List.of(id, NAME, SELECT, new DatabaseTableFieldData("person_id", "INTEGER", Types.INTEGER, 10, 0, true, TABLE)));
    // A key over id alone makes CREATE TABLE write PRIMARY KEY NOT NULL on that column rather than
    // a separate constraint line.
    state.primaryKey = PRIMARY_KEY = new DatabaseTableKey("pk_items", true, id);
    // The name fk_person appears only where the constraint is added on its own; the CREATE TABLE
    // text writes the foreign key without a name.
    FOREIGN_KEY.setName("fk_person");
    FOREIGN_KEY.setColumnNames(new String[]{"person_id"});
    FOREIGN_KEY.setRefTableName("person");
    FOREIGN_KEY.setRefColumnNames(new String[]{"id"});
    // CASCADE as the delete rule prints ON DELETE CASCADE after REFERENCES, both in CREATE TABLE
    // and in the added constraint.
    FOREIGN_KEY.setDeleteRule(DatabaseForeignKeyInfo.RuleAction.CASCADE);
    state.foreignKeys.add(FOREIGN_KEY);
    state.indices.add(INDEX);
    TABLE.updateState(state);
  }

  @Test
  void theSameTableGetsTheDdlOfEachDatabase() {
    // Maps each DDL call, written as a function of the dialect, to its three expected texts.
    // LinkedHashMap keeps the forms in the order they are put, so they are checked top to bottom.
    // Each lambda is its own key, so no entry replaces another.
    Map<Function<DatabaseDialect, DdlBuilder>, String[]> forms = new LinkedHashMap<>();
    // The whole table comes out as the columns in state order, with select quoted and given its
    // default, then the inline foreign key, then a semicolon, a newline and the index statement.
    // The referenced table person is written without its schema.
    forms.put(d -> d.sqlCreateTable(builder(d), List.of(TABLE), false), new String[]{
      "CREATE TABLE \"shop\".\"Order Items\"\n(\n  \"id\" INTEGER PRIMARY KEY NOT NULL,\n  \"Name\" VARCHAR(40),\n  \"select\" DECIMAL(10,2) DEFAULT 0 NOT NULL,\n" +
      "  \"person_id\" INTEGER,\n  FOREIGN KEY ( \"person_id\" ) REFERENCES \"person\" ( \"id\" ) ON DELETE CASCADE\n);\n" +
      "CREATE INDEX \"idx_name\" ON \"shop\".\"Order Items\" ( \"Name\" )",
      "CREATE TABLE shop.\"Order Items\"\n(\n  id INTEGER PRIMARY KEY NOT NULL,\n  \"Name\" VARCHAR(40),\n  \"select\" DECIMAL(10,2) DEFAULT 0 NOT NULL,\n" +
      "  person_id INTEGER,\n  FOREIGN KEY ( person_id ) REFERENCES person ( id ) ON DELETE CASCADE\n);\n" +
      "CREATE INDEX idx_name ON shop.\"Order Items\" ( \"Name\" )",
      "CREATE TABLE shop.`Order Items`\n(\n  id INTEGER PRIMARY KEY NOT NULL,\n  Name VARCHAR(40),\n  `select` DECIMAL(10,2) DEFAULT 0 NOT NULL,\n" +
      "  person_id INTEGER,\n  FOREIGN KEY ( person_id ) REFERENCES person ( id ) ON DELETE CASCADE\n);\n" +
      "CREATE INDEX idx_name ON shop.`Order Items` ( Name )"});
    forms.put(d -> d.sqlAddColumn(builder(d), NAME), new String[]{
      "ALTER TABLE \"shop\".\"Order Items\" ADD \"Name\" VARCHAR(40) NULL",
      "ALTER TABLE shop.\"Order Items\" ADD \"Name\" VARCHAR(40) NULL",
      "ALTER TABLE shop.`Order Items` ADD Name VARCHAR(40) NULL"});
    // Renaming a column differs most between dialects: H2 uses ALTER COLUMN ... RENAME TO,
    // PostgreSQL uses RENAME COLUMN, and MySQL uses CHANGE, which must restate the column type.
    forms.put(d -> d.sqlAlterColumnName(builder(d), NAME, "Full Name"), new String[]{
      "ALTER TABLE \"shop\".\"Order Items\" ALTER COLUMN \"Name\" RENAME TO \"Full Name\"",
      "ALTER TABLE shop.\"Order Items\" RENAME COLUMN \"Name\" TO \"Full Name\"",
      "ALTER TABLE shop.`Order Items` CHANGE Name `Full Name` VARCHAR(40)"});
    // The old and new column are the same object here, so the target type is VARCHAR(40) again and
    // only the form of the statement is under test.
    forms.put(d -> d.sqlAlterColumnType(builder(d), NAME, NAME), new String[]{
      "ALTER TABLE \"shop\".\"Order Items\" ALTER COLUMN \"Name\" SET DATA TYPE VARCHAR(40)",
      "ALTER TABLE shop.\"Order Items\" ALTER COLUMN \"Name\" TYPE VARCHAR(40)",
      "ALTER TABLE shop.`Order Items` MODIFY Name VARCHAR(40)"});
    // NAME is nullable, so each dialect writes its own way of allowing NULL; MySQL again repeats
    // the type with MODIFY.
    forms.put(d -> d.sqlAlterColumnNullable(builder(d), NAME), new String[]{
      "ALTER TABLE \"shop\".\"Order Items\" ALTER COLUMN \"Name\" SET NULL",
      "ALTER TABLE shop.\"Order Items\" ALTER COLUMN \"Name\" DROP NOT NULL",
      "ALTER TABLE shop.`Order Items` MODIFY Name VARCHAR(40) NULL"});
    forms.put(d -> d.sqlAlterColumnDefault(builder(d), SELECT), new String[]{
      "ALTER TABLE \"shop\".\"Order Items\" ALTER COLUMN \"select\" SET DEFAULT 0",
      "ALTER TABLE shop.\"Order Items\" ALTER COLUMN \"select\" SET DEFAULT 0",
      "ALTER TABLE shop.`Order Items` ALTER COLUMN `select` SET DEFAULT 0"});
    forms.put(d -> d.sqlAddUniqueConstraint(builder(d), TABLE, "unique_Name", List.of(NAME)), new String[]{
      "ALTER TABLE \"shop\".\"Order Items\"\n ADD CONSTRAINT \"unique_Name\" UNIQUE (\"Name\")",
      "ALTER TABLE shop.\"Order Items\"\n ADD CONSTRAINT \"unique_Name\" UNIQUE (\"Name\")",
      "ALTER TABLE shop.`Order Items`\n ADD CONSTRAINT unique_Name UNIQUE (Name)"});
    // MySQL drops the unique constraint as an index, while the others drop it by constraint name.
    forms.put(d -> d.sqlDropConstraint(builder(d), TABLE, "unique_Name"), new String[]{
      "ALTER TABLE \"shop\".\"Order Items\" DROP CONSTRAINT \"unique_Name\"",
      "ALTER TABLE shop.\"Order Items\" DROP CONSTRAINT \"unique_Name\"",
      "ALTER TABLE shop.`Order Items` DROP INDEX unique_Name"});
    forms.put(d -> d.sqlAddPrimaryKey(builder(d), PRIMARY_KEY), new String[]{
      "ALTER TABLE \"shop\".\"Order Items\" ADD CONSTRAINT \"pk_items\" PRIMARY KEY ( \"id\" )",
      "ALTER TABLE shop.\"Order Items\" ADD CONSTRAINT pk_items PRIMARY KEY ( id )",
      "ALTER TABLE shop.`Order Items` ADD CONSTRAINT pk_items PRIMARY KEY ( id )"});
    // Only PostgreSQL needs the key's name to drop it.
    forms.put(d -> d.sqlDropPrimaryKey(builder(d), PRIMARY_KEY), new String[]{
      "ALTER TABLE \"shop\".\"Order Items\" DROP PRIMARY KEY",
      "ALTER TABLE shop.\"Order Items\" DROP CONSTRAINT pk_items",
      "ALTER TABLE shop.`Order Items` DROP PRIMARY KEY"});
    forms.put(d -> d.sqlAddForeignKey(builder(d), FOREIGN_KEY, false, false), new String[]{
      "ALTER TABLE \"shop\".\"Order Items\"\nADD CONSTRAINT \"fk_person\"\nFOREIGN KEY ( \"person_id\" ) REFERENCES \"person\" ( \"id\" ) ON DELETE CASCADE;\n",
      "ALTER TABLE shop.\"Order Items\"\nADD CONSTRAINT fk_person\nFOREIGN KEY ( person_id ) REFERENCES person ( id ) ON DELETE CASCADE;\n",
      "ALTER TABLE shop.`Order Items`\nADD CONSTRAINT fk_person\nFOREIGN KEY ( person_id ) REFERENCES person ( id ) ON DELETE CASCADE;\n"});
    forms.put(d -> d.sqlDropForeignKey(builder(d), "fk_person", TABLE), new String[]{
      "ALTER TABLE \"shop\".\"Order Items\" DROP CONSTRAINT \"fk_person\"",
      "ALTER TABLE shop.\"Order Items\" DROP CONSTRAINT fk_person",
      "ALTER TABLE shop.`Order Items` DROP FOREIGN KEY fk_person"});
    // The three empty strings give the same text as the index statement at the end of CREATE
    // TABLE.
    forms.put(d -> d.sqlCreateIndex(builder(d), INDEX, "", "", ""), new String[]{
      "CREATE INDEX \"idx_name\" ON \"shop\".\"Order Items\" ( \"Name\" )",
      "CREATE INDEX idx_name ON shop.\"Order Items\" ( \"Name\" )",
      "CREATE INDEX idx_name ON shop.`Order Items` ( Name )"});
    // MySQL qualifies the new name with the old table's schema; H2 and PostgreSQL give the bare
    // new name.
    forms.put(d -> d.sqlRenameTable(builder(d), TABLE, "orders"), new String[]{
      "ALTER TABLE \"shop\".\"Order Items\" RENAME TO \"orders\"",
      "ALTER TABLE shop.\"Order Items\" RENAME TO orders",
      "ALTER TABLE shop.`Order Items` RENAME TO shop.orders"});
    // TABLE serves as the view here. For MySQL the expected text is RENAME TABLE with both names
    // schema-qualified.
    forms.put(d -> d.sqlRenameView(builder(d), TABLE, "orders"), new String[]{
      "ALTER VIEW \"shop\".\"Order Items\" RENAME TO \"orders\"",
      "ALTER VIEW shop.\"Order Items\" RENAME TO orders",
      "RENAME TABLE shop.`Order Items` TO shop.orders"});
    forms.put(d -> DialectUtils.getColumnDropSQL(builder(d), NAME), new String[]{
      "ALTER TABLE \"shop\".\"Order Items\" DROP \"Name\"",
      "ALTER TABLE shop.\"Order Items\" DROP \"Name\"",
      "ALTER TABLE shop.`Order Items` DROP Name"});
    forms.put(d -> DialectUtils.getTableDropSQL(builder(d), TABLE, false, false, true, "", false), new String[]{
      "DROP TABLE \"shop\".\"Order Items\"",
      "DROP TABLE shop.\"Order Items\"",
      "DROP TABLE shop.`Order Items`"});
    // Each form runs once per dialect on a fresh builder, and its getStatement text is compared
    // with the expected one. The message names the dialect, because the form itself has no
    // readable name.
    for (Map.Entry<Function<DatabaseDialect, DdlBuilder>, String[]> form : forms.entrySet()) {
      for (int i = 0; i < DIALECTS.length; i++) {
        assertEquals(form.getValue()[i], form.getKey().apply(DIALECTS[i]).getStatement(), DIALECTS[i].toString());
      }
    }
  }

  /**
   * A new builder per call keeps statements from piling up across forms. qualifyReferences(true)
   * is what puts shop before the table name in every expected text.
   */
  private static DdlBuilder builder(DatabaseDialect dialect) {
    return new DdlBuilder().withDialect(dialect).qualifyReferences(true);
  }
}
