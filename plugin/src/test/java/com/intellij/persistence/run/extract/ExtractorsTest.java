package com.intellij.persistence.run.extract;

import com.intellij.javaee.dataSource.DatabaseTableData;
import com.intellij.javaee.dataSource.DatabaseTableFieldData;
import com.intellij.javaee.dataSource.DatabaseTableKey;
import com.intellij.persistence.database.console.ExternalObjectConverter;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.dialects.GenericDialect;
import com.intellij.persistence.database.dialects.OracleDialect;
import com.intellij.persistence.database.dialects.PostgresqlDialect;
import com.intellij.persistence.database.settings.DatabaseSettings;
import com.intellij.persistence.run.TabularDataHandler.Column;
import com.intellij.persistence.run.TabularDataHandler.Row;
import com.intellij.persistence.run.TabularDataHandler.ValuesExtractor;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** How each extractor quotes and escapes separators, quotes, line breaks, NULL and the dialects' literals. */
class ExtractorsTest {
  private static final ExternalObjectConverter CONVERTER = new ExternalObjectConverter();
  private static final Column ID = new Column(0, "ID", Types.INTEGER, "INTEGER", "java.lang.Integer");
  private static final Column TEXT = new Column(1, "a,\"b\"", Types.VARCHAR, "VARCHAR", "java.lang.String");
  private static final Column DATA = new Column(2, "1st data", Types.VARBINARY, "VARBINARY", "[B");
  private static final Column[] COLUMNS = {ID, TEXT, DATA};
  private static final List<Row> ROWS = List.of(new Row(1, new Object[]{new BigDecimal("1.5"), "x,\"y\"\nz", new byte[]{1, (byte)0xAB}}),
                                                new Row(2, new Object[]{null, "it's <&>\t\\", null}));

  private static String extract(ValuesExtractor extractor, DatabaseDialect dialect, int... selected) {
    StringBuilder sb = new StringBuilder();
    extractor.appendHeader(sb, COLUMNS, false, true, dialect, selected);
    extractor.extractValues(sb, COLUMNS, ROWS, dialect, selected);
    return extractor.appendFooter(sb).toString();
  }

  private static DatabaseSettings.StdState std(boolean columnNames, boolean rowNumbers) {
    DatabaseSettings.StdState state = new DatabaseSettings.StdState();
    state.columnNames = columnNames;
    state.rowNumber = rowNumbers;
    return state;
  }

  @Test
  void separatedValuesQuoteWhatHoldsASeparatorAQuoteOrALineBreak() {
    assertEquals("#,ID,\"a,\"\"b\"\"\",1st data\n" +
                 "1,1.5,\"x,\"\"y\"\"\nz\",X'01AB'\n" +
                 "2,NULL,\"it's <&>\t\\\",NULL",
                 extract(new CommaSeparatedExtractor(std(true, true), CONVERTER), GenericDialect.INSTANCE));
    assertEquals("ID\t\"a,\"\"b\"\"\"\n1.5\t\"x,\"\"y\"\"\nz\"\nNULL\t\"it's <&>\t\\\"",
                 extract(new TabSeparatedExtractor(std(true, false), CONVERTER), GenericDialect.INSTANCE, 1, 2));

    // Custom separators and quotes come from the settings as escaped text; only the closing quote is doubled.
    DatabaseSettings.XsvState xsv = new DatabaseSettings.XsvState();
    xsv.valueSeparator = "\\t|";
    xsv.lineSeparator = "\\r\\n";
    xsv.openingQuote = "[";
    xsv.closingQuote = "]";
    xsv.linePrefix = "<";
    xsv.lineSuffix = ">";
    xsv.alwaysQuote = true;
    DatabaseSettings.XsvState copy = new DatabaseSettings.XsvState();
    CustomSeparatedExtractor custom = new CustomSeparatedExtractor(copy, CONVERTER);
    custom.copyFrom(new CustomSeparatedExtractor(xsv, CONVERTER));
    assertEquals(xsv, copy);
    Row row = new Row(1, new Object[]{7, "a]b[c", null});
    StringBuilder sb = new StringBuilder();
    custom.extractValues(sb, COLUMNS, List.of(row, row), GenericDialect.INSTANCE);
    assertEquals("<[7]\t|[a]]b[c]\t|NULL>\r\n<[7]\t|[a]]b[c]\t|NULL>", sb.toString());
  }

  @Test
  void markupAndJsonEscapeTheirSpecialCharacters() {
    assertEquals("<table border=\"1\" style=\"border-collapse:collapse\">\n" +
                 "<tr><th>ID</th><th>a,&quot;b&quot;</th><th>1st data</th></tr>\n" +
                 "<tr><td>1.5</td><td>x,&quot;y&quot;<br>z</td><td>X&#39;01AB&#39;</td></tr>\n" +
                 "<tr><td>NULL</td><td>it&#39;s &lt;&amp;&gt;\t\\</td><td>NULL</td></tr>\n</table>",
                 extract(new HtmlValuesExtractor(std(true, false), CONVERTER), GenericDialect.INSTANCE));
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n" +
                 " <row>\n  <ID>1.5</ID>\n  <a__b_>x,&quot;y&quot;\nz</a__b_>\n  <_1st_data>X&#39;01AB&#39;</_1st_data>\n </row>\n" +
                 " <row>\n  <ID></ID>\n  <a__b_>it&#39;s &lt;&amp;&gt;\t\\</a__b_>\n  <_1st_data></_1st_data>\n </row>\n</data>",
                 extract(new XmlValuesExtractor(std(true, true), CONVERTER), GenericDialect.INSTANCE));
    Column text = new Column(0, "a,\"b\"", Types.VARCHAR, "VARCHAR", "java.lang.String");
    Column flag = new Column(1, "F", Types.BOOLEAN, "BOOLEAN", "java.lang.Boolean");
    Column digits = new Column(2, "S", Types.VARCHAR, "VARCHAR", "java.lang.String");
    StringBuilder sb = new StringBuilder();
    new JsonValuesExtractor(new DatabaseSettings.BaseState(), CONVERTER)
      .extractValues(sb, new Column[]{text, flag, digits}, List.of(new Row(1, new Object[]{"q\"\\\n\t\u0001", true, "42"})), GenericDialect.INSTANCE);
    assertEquals("  {\"a,\\\"b\\\"\": \"q\\\"\\\\\\n\\t\\u0001\", \"F\": true, \"S\": \"42\"}", sb.toString());
    assertEquals("[\n  {\"ID\": 1.5, \"a,\\\"b\\\"\": \"x,\\\"y\\\"\\nz\", \"1st data\": \"X'01AB'\"},\n" +
                 "  {\"ID\": null, \"a,\\\"b\\\"\": \"it's <&>\\t\\\\\", \"1st data\": null}\n]",
                 extract(new JsonValuesExtractor(new DatabaseSettings.BaseState(), CONVERTER), GenericDialect.INSTANCE));
  }

  @Test
  void sqlDoublesQuotesAndWritesTheDialectsLiterals() {
    assertEquals("CREATE TABLE \"MY_TABLE\" (\n  \"ID\" INTEGER,\n  \"a,\"\"b\"\"\" VARCHAR,\n  \"1st data\" VARBINARY\n);\n" +
                 "INSERT INTO \"MY_TABLE\" (\"ID\", \"a,\"\"b\"\"\", \"1st data\") VALUES (1.5, 'x,\"y\"\nz', '\\x01AB'::bytea);\n" +
                 "INSERT INTO \"MY_TABLE\" (\"ID\", \"a,\"\"b\"\"\", \"1st data\") VALUES (null, 'it''s <&>\t\\', null);",
                 extract(new SqlInsertValuesExtractor(CONVERTER, null), PostgresqlDialect.INSTANCE));

    DatabaseTableData table = new DatabaseTableData("T", "S", null, "TABLE", null);
    table.setPrimaryKey(new DatabaseTableKey("PK", true, new DatabaseTableFieldData("id", "INTEGER", Types.INTEGER, 10, 0, false, table)));
    assertEquals("INSERT INTO T (\"a,\"\"b\"\"\", \"1st data\") VALUES ('x,\"y\"\nz', HEXTORAW('01AB'));\n" +
                 "INSERT INTO T (\"a,\"\"b\"\"\", \"1st data\") VALUES ('it''s <&>\t\\', null);",
                 extract(new SqlInsertValuesExtractor(CONVERTER, table), OracleDialect.INSTANCE, 2, 3));
    // The key's columns are matched by name ignoring case, and only the selected columns are set.
    StringBuilder sb = new StringBuilder();
    new SqlUpdateValuesExtractor(CONVERTER, table).extractValues(sb, COLUMNS, ROWS.subList(0, 1), GenericDialect.INSTANCE, 2);
    assertEquals("UPDATE T SET \"a,\"\"b\"\"\" = 'x,\"y\"\nz' WHERE ID = 1.5;", sb.toString());
  }
}
