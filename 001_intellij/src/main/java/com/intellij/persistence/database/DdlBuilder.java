package com.intellij.persistence.database;

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.dialects.DialectUtils;
import com.intellij.persistence.database.dialects.GenericDialect;
import com.intellij.persistence.database.psi.DbColumnElement;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.psi.DbForeignKey;
import com.intellij.persistence.database.psi.DbProcedureElement;
import com.intellij.persistence.database.psi.DbProjectElement;
import com.intellij.persistence.database.psi.DbTableElement;
import com.intellij.persistence.database.psi.DbTableKey;
import com.intellij.util.Processor;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes SQL text piece by piece (keywords, names, symbols, literals...) in the form a dialect
 * wants: names are quoted as the dialect quotes them and references are qualified by their schema
 * and catalog when asked to. Statements are either kept in the text, ended by ";", or split into
 * a list ({@link #splitStatements}). The text goes to a buffer of its own or to the end of a given
 * one. {@link Colored} writes the same text as highlighted HTML.
 */
public class DdlBuilder {
  private static final Pattern NUMBER = Pattern.compile("[-+]?\\d+(\\.\\d*)?([eE][-+]?\\d+)?");
  /** Longer declared lengths (such as 2147483647 for unbounded text) are not written. */
  private static final int MAX_WRITTEN_LENGTH = 1 << 20;

  private final StringBuilder myBuffer;
  private final int myStart;
  private int myStatementStart;
  private final List<String> myStatements = new ArrayList<String>();
  private final Deque<String[]> myDefaultSchemas = new ArrayDeque<String[]>();

  private DatabaseDialect myDialect;
  private boolean myQualifyReferences;
  private boolean myQuoteIdentifiers;
  private boolean mySuppressQuoteIdentifiers;
  private boolean mySplitStatements;
  private boolean myJdbcOdbc;
  /** The object whose name the next {@link #qualifiedRef(String, String, String, String)} writes. */
  private Object myRefObject;

  public DdlBuilder() {
    this(new StringBuilder());
  }

  /** A builder that writes to the end of the given buffer. */
  public DdlBuilder(@NotNull StringBuilder buffer) {
    myBuffer = buffer;
    myStart = buffer.length();
    myStatementStart = myStart;
  }

  // ---------------------------------------------------------------------------------------------
  // settings

  @NotNull
  public DdlBuilder withDialect(@Nullable DatabaseDialect dialect) {
    myDialect = dialect;
    return this;
  }

  @NotNull
  public DatabaseDialect getDialect() {
    return myDialect != null ? myDialect : GenericDialect.INSTANCE;
  }

  /** Whether references are written with their catalog and schema (those of the default schema are left out). */
  @NotNull
  public DdlBuilder qualifyReferences(boolean qualify) {
    myQualifyReferences = qualify;
    return this;
  }

  /** Whether every name is quoted; otherwise a name is quoted only where the dialect needs it. */
  @NotNull
  public DdlBuilder quoteIdentifiers(boolean quote) {
    myQuoteIdentifiers = quote;
    return this;
  }

  /** While set, names are written as they are, never quoted. */
  @NotNull
  public DdlBuilder suppressQuoteIdentifiers(boolean suppress) {
    mySuppressQuoteIdentifiers = suppress;
    return this;
  }

  /** Whether {@link #newStatement()} moves the statement to the list of statements. */
  @NotNull
  public DdlBuilder splitStatements(boolean split) {
    mySplitStatements = split;
    return this;
  }

  /**
   * Takes the project's code style for SQL text. The host keeps no SQL-specific code style, so
   * keywords stay as they are written and indents are two spaces.
   */
  @NotNull
  public DdlBuilder applyCodeStyle(@Nullable Project project) {
    return this;
  }

  /** Writes for the element's data source: its dialect, and whether it is reached through the JDBC-ODBC bridge. */
  @NotNull
  public DdlBuilder configureFor(@NotNull DbElement element) {
    if (element instanceof DbProjectElement) return this;
    withDialect(DbImplUtil.getDatabaseDialect(element));
    DbDataSourceElement dataSource = element.getDataSource();
    DatabaseConnectionInfo info = dataSource.getConnectionInfo();
    String driverClass = info == null ? null : info.getDriverClass();
    myJdbcOdbc = driverClass != null && driverClass.startsWith("sun.jdbc.odbc.");
    return this;
  }

  /** Through the JDBC-ODBC bridge tables are created without keys and constraints. */
  public boolean isJdbcOdbc() {
    return myJdbcOdbc;
  }

  /** Whether foreign keys to tables outside of those being created are left out; they are kept. */
  public boolean skipExternalReferences() {
    return false;
  }

  /** The columns in the order they are written: the order of the table. */
  @NotNull
  public List<DatabaseColumnInfo> sortKeysIfNeeded(@NotNull List<? extends DatabaseColumnInfo> columns) {
    return Collections.unmodifiableList(columns);
  }

  /** References into this schema are written without their catalog and schema until {@link #popDefaultSchema()}. */
  @NotNull
  public DdlBuilder pushDefaultSchema(@Nullable String catalog, @Nullable String schema) {
    myDefaultSchemas.push(new String[]{catalog, schema});
    return this;
  }

  @NotNull
  public DdlBuilder popDefaultSchema() {
    myDefaultSchemas.pop();
    return this;
  }

  // ---------------------------------------------------------------------------------------------
  // pieces of text

  /** Appends the text; {@link Colored} escapes and colours it when a style is given. */
  @NotNull
  protected DdlBuilder write(@NotNull String text, @Nullable TextAttributesKey style) {
    myBuffer.append(text);
    return this;
  }

  @NotNull
  public DdlBuilder keyword(@NotNull String keyword) {
    return write(keyword, DefaultLanguageHighlighterColors.KEYWORD);
  }

  /** The keywords separated by spaces. */
  @NotNull
  public DdlBuilder keywords(@NotNull String... keywords) {
    for (int i = 0; i < keywords.length; i++) {
      if (i > 0) space();
      keyword(keywords[i]);
    }
    return this;
  }

  @NotNull
  public DdlBuilder symbol(@NotNull String symbol) {
    return write(symbol, DefaultLanguageHighlighterColors.OPERATION_SIGN);
  }

  /** A literal as it is written in SQL (quoted strings stay quoted); null is written as NULL. */
  @NotNull
  public DdlBuilder literal(@Nullable String literal) {
    if (literal == null) return keyword("NULL");
    return write(literal, NUMBER.matcher(literal).matches() ? DefaultLanguageHighlighterColors.NUMBER : DefaultLanguageHighlighterColors.STRING);
  }

  @NotNull
  public DdlBuilder comment(@NotNull String comment) {
    return write(comment, DefaultLanguageHighlighterColors.LINE_COMMENT);
  }

  @NotNull
  public DdlBuilder plain(@NotNull String text) {
    return write(text, null);
  }

  @NotNull
  public DdlBuilder plain(@NotNull String text, @Nullable TextAttributesKey style) {
    return write(text, style);
  }

  @NotNull
  public DdlBuilder space() {
    return write(" ", null);
  }

  @NotNull
  public DdlBuilder space(int count) {
    return write(StringUtil.repeat(" ", count), null);
  }

  @NotNull
  public DdlBuilder newLine() {
    return write("\n", null);
  }

  @NotNull
  public DdlBuilder tab() {
    return write("  ", null);
  }

  /** A table alias: written as it is. */
  @NotNull
  public DdlBuilder alias(@NotNull String alias) {
    return write(alias, DefaultLanguageHighlighterColors.IDENTIFIER);
  }

  // ---------------------------------------------------------------------------------------------
  // names

  @NotNull
  public DdlBuilder identifier(@NotNull String token) {
    return identifier(null, token);
  }

  /**
   * A name of the object (which may be null), quoted as the settings and the dialect say.
   */
  @NotNull
  public DdlBuilder identifier(@Nullable Object o, @NotNull String token) {
    return write(quote(token), DefaultLanguageHighlighterColors.IDENTIFIER);
  }

  @NotNull
  private String quote(@Nullable String token) {
    if (token == null) return "";
    if (mySuppressQuoteIdentifiers) return token;
    return StringUtil.notNullize(getDialect().quoteIdentifier(token, myQuoteIdentifiers, true));
  }

  /** The name of a new object (a new table, or the new name of a renamed one). */
  @NotNull
  public DdlBuilder newName(@NotNull String newName) {
    return identifier(null, newName);
  }

  @NotNull
  public DdlBuilder ref(@Nullable Object o, @NotNull String name) {
    return identifier(o, name);
  }

  @NotNull
  public DdlBuilder columnRef(@NotNull String name) {
    return identifier(null, name);
  }

  @NotNull
  public DdlBuilder columnRef(@NotNull DatabaseColumnInfo column) {
    return identifier(column, column.getName());
  }

  @NotNull
  public DdlBuilder constraintRef(@NotNull String name) {
    return identifier(null, name);
  }

  @NotNull
  public DdlBuilder constraintRef(@NotNull DatabaseTableKeyInfo key) {
    return identifier(key, StringUtil.notNullize(key.getName()));
  }

  /** A reference to the element: its name, qualified as the settings say (see {@link #qualifiedRef(String, String, String, String)}). */
  @NotNull
  public DdlBuilder qualifiedRef(@NotNull DatabaseElementInfo element) {
    Object previous = myRefObject;
    myRefObject = element;
    try {
      String packageName = element instanceof DatabaseProcedureInfo ? ((DatabaseProcedureInfo)element).getPackage() : null;
      return qualifiedRef(element.getName(), element.getSchema(), element.getCatalog(), packageName);
    }
    finally {
      myRefObject = previous;
    }
  }

  /**
   * A reference by name: when references are qualified, preceded by the catalog and the schema
   * unless they are those of the default schema; a routine's package always precedes its name.
   */
  @NotNull
  public DdlBuilder qualifiedRef(@NotNull String name, @Nullable String schema, @Nullable String catalog, @Nullable String packageName) {
    Object object = myRefObject;
    myRefObject = null;
    if (myQualifyReferences) {
      String[] defaults = myDefaultSchemas.peek();
      boolean sameCatalog = defaults != null && Comparing.equal(StringUtil.nullize(catalog), StringUtil.nullize(defaults[0]));
      boolean sameSchema = sameCatalog && Comparing.equal(StringUtil.nullize(schema), StringUtil.nullize(defaults[1]));
      if (!sameCatalog && StringUtil.isNotEmpty(catalog)) identifier(null, catalog).symbol(".");
      if (!sameSchema && StringUtil.isNotEmpty(schema)) identifier(null, schema).symbol(".");
    }
    if (StringUtil.isNotEmpty(packageName)) identifier(null, packageName).symbol(".");
    return identifier(object, name);
  }

  /** The name qualified as the table is (an index or a new name in the table's schema); just the name without a table. */
  @NotNull
  public DdlBuilder qualifiedRefOpt(@NotNull String name, @Nullable DatabaseTableInfo table) {
    if (table == null) return identifier(null, name);
    return qualifiedRef(name, table.getSchema(), table.getCatalog(), null);
  }

  // ---------------------------------------------------------------------------------------------
  // types

  @NotNull
  public DdlBuilder type(@NotNull String type) {
    return write(type, DefaultLanguageHighlighterColors.KEYWORD);
  }

  /** The element's type with its length, or precision and scale, where the type takes them: VARCHAR(20), DECIMAL(10,2). */
  @NotNull
  public DdlBuilder type(@NotNull DatabaseTypedElementInfo typedElement) {
    return type(getTypeText(typedElement));
  }

  @NotNull
  private static String getTypeText(@NotNull DatabaseTypedElementInfo element) {
    String type = StringUtil.notNullize(element.getSqlType()).trim();
    if (type.isEmpty() || type.indexOf('(') >= 0) return type;
    int length = element.getLength();
    int scale = element.getPrecision();
    if (length <= 0 || length >= MAX_WRITTEN_LENGTH) return type;
    switch (element.getJdbcType()) {
      case java.sql.Types.CHAR:
      case java.sql.Types.VARCHAR:
      case java.sql.Types.NCHAR:
      case java.sql.Types.NVARCHAR:
      case java.sql.Types.BINARY:
      case java.sql.Types.VARBINARY:
        return type + "(" + length + ")";
      case java.sql.Types.DECIMAL:
      case java.sql.Types.NUMERIC:
        return type + "(" + length + (scale > 0 ? "," + scale : "") + ")";
      default:
        return type;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // elements

  /**
   * The DDL of the element: CREATE TABLE (with its keys and indexes) for a table or view, CREATE
   * SEQUENCE for a sequence, the definition of a column, key, foreign key or routine; for a
   * data source, catalog, schema or package the DDL of each child, one statement each.
   */
  @NotNull
  public DdlBuilder element(@NotNull DbElement element) {
    if (myDialect == null) configureFor(element);
    if (element instanceof DbTableElement) {
      DbTableElement table = (DbTableElement)element;
      TableType type = table.getTableType();
      if (type == TableType.SEQUENCE) {
        DialectUtils.getCreateSequenceSQL(this, table, "", "", "", "", "", "", "", "");
      }
      else if (type == TableType.SYNONYM || type == TableType.ALIAS) {
        comment("-- " + type.getTitle() + " " + table.getName());
      }
      else {
        getDialect().sqlCreateTable(this, Collections.singletonList(table), false);
      }
    }
    else if (element instanceof DbColumnElement) {
      getDialect().sqlDefineColumn(this, (DbColumnElement)element, false);
    }
    else if (element instanceof DbForeignKey) {
      foreignKey((DbForeignKey)element);
    }
    else if (element instanceof DbTableKey) {
      key((DbTableKey)element);
    }
    else if (element instanceof DbProcedureElement) {
      DbProcedureElement procedure = (DbProcedureElement)element;
      boolean first = true;
      for (DatabaseProcedureInfo.Prototype prototype : procedure.getPrototypes()) {
        if (first) first = false;
        else newStatement();
        keyword("CREATE").space().keyword(procedure.getProcedureType().hasResult() ? "FUNCTION" : "PROCEDURE").space();
        qualifiedRef(procedure);
        getDialect().sqlDefinePrototype(this, prototype, true);
      }
    }
    else {
      element.processDbChildren(new Processor<DbElement>() {
        @Override
        public boolean process(DbElement child) {
          element(child);
          newStatement();
          return true;
        }
      });
    }
    return this;
  }

  /** The DDL of each element, one statement each. */
  @NotNull
  public DdlBuilder elements(@NotNull Collection<? extends DbElement> elements) {
    for (DbElement element : elements) {
      element(element);
      newStatement();
    }
    return this;
  }

  /** CREATE TABLE for each table, with the foreign keys added after all of them. */
  @NotNull
  public DdlBuilder tables(@NotNull List<? extends DbTableElement> tables) {
    if (myDialect == null && !tables.isEmpty()) configureFor(tables.get(0));
    getDialect().sqlCreateTable(this, tables, true);
    return this;
  }

  /** [CONSTRAINT name] PRIMARY KEY (columns) for the primary key; CREATE INDEX for an index. */
  @NotNull
  public DdlBuilder key(@NotNull DbTableKey key) {
    DbTableElement table = key.getDbParent();
    if (table != null && key.equals(table.getPrimaryKey())) {
      if (StringUtil.isNotEmpty(key.getName())) keyword("CONSTRAINT").space().constraintRef(key).space();
      keywords("PRIMARY", "KEY").space().symbol("(");
      String[] columns = key.getColumnNames();
      for (int i = 0; i < columns.length; i++) {
        if (i > 0) symbol(",").space();
        columnRef(columns[i]);
      }
      return symbol(")");
    }
    return getDialect().sqlCreateIndex(this, key, "", "", "");
  }

  /** [CONSTRAINT name] FOREIGN KEY (columns) REFERENCES table (columns) ... */
  @NotNull
  public DdlBuilder foreignKey(@NotNull DbForeignKey key) {
    if (StringUtil.isNotEmpty(key.getName())) keyword("CONSTRAINT").space().constraintRef(key).space();
    return getDialect().sqlDefineForeignKey(this, key, false);
  }

  // ---------------------------------------------------------------------------------------------
  // statements and text

  /**
   * Ends the statement being written: it is moved to the list when statements are split, else
   * ";" and a line break follow it. An empty statement is not ended.
   */
  @NotNull
  public DdlBuilder newStatement() {
    String current = myBuffer.substring(myStatementStart);
    if (StringUtil.isEmptyOrSpaces(current)) return this;
    if (mySplitStatements) {
      myStatements.add(current.trim());
      myBuffer.setLength(myStatementStart);
    }
    else {
      write(";", null).newLine();
      myStatementStart = myBuffer.length();
    }
    return this;
  }

  /** The statements written: those ended and the one being written, when it isn't empty. */
  @NotNull
  public List<String> getStatements() {
    List<String> result = new ArrayList<String>(myStatements);
    String current = myBuffer.substring(mySplitStatements ? myStatementStart : myStart);
    if (!StringUtil.isEmptyOrSpaces(current)) result.add(mySplitStatements ? current.trim() : current);
    return result;
  }

  /** The text written; with split statements, the statements joined by ";" and a line break. */
  @NotNull
  public String getStatement() {
    if (mySplitStatements && !myStatements.isEmpty()) return StringUtil.join(getStatements(), ";\n");
    return myBuffer.substring(myStart);
  }

  /** The length of the text written. */
  public int length() {
    return myBuffer.length() - myStart;
  }

  /** Forgets everything written; the settings stay. */
  @NotNull
  public DdlBuilder clear() {
    myBuffer.setLength(myStart);
    myStatementStart = myStart;
    myStatements.clear();
    return this;
  }

  /** A mark at the current end of the text, to read or replace what is written after it. */
  @NotNull
  public Marker mark() {
    return new Marker(myBuffer.length());
  }

  @Override
  public String toString() {
    return getStatement();
  }

  /**
   * A position in the text of the builder.
   */
  public class Marker {
    private final int myOffset;

    private Marker(int offset) {
      myOffset = offset;
    }

    /** The text written since the mark. */
    @NotNull
    public String extract() {
      return myBuffer.substring(Math.min(myOffset, myBuffer.length()));
    }

    /** Replaces the text written since the mark. */
    public void replace(@NotNull String text) {
      myBuffer.replace(Math.min(myOffset, myBuffer.length()), myBuffer.length(), text);
    }
  }

  /**
   * Writes the text as HTML highlighted with the colours of the editor's scheme: keywords, names,
   * literals, symbols and comments in their colours, and plain text in the colour of the style
   * pushed last. Styled text is escaped; plain text with no style is written as it is, so markup
   * such as a line break can be passed.
   */
  public static class Colored extends DdlBuilder {
    private final Deque<TextAttributesKey> myStyles = new ArrayDeque<TextAttributesKey>();

    public Colored() {
    }

    public Colored(@NotNull StringBuilder buffer) {
      super(buffer);
    }

    public void pushStyle(@NotNull TextAttributesKey style) {
      myStyles.push(style);
    }

    public void popStyle() {
      myStyles.pop();
    }

    @NotNull
    @Override
    protected DdlBuilder write(@NotNull String text, @Nullable TextAttributesKey style) {
      TextAttributesKey key = style != null ? style : myStyles.peek();
      if (key == null) return super.write(text, null);
      TextAttributes attributes = getAttributes(key);
      Color color = attributes == null ? null : attributes.getForegroundColor();
      boolean bold = attributes != null && (attributes.getFontType() & Font.BOLD) != 0;
      StringBuilder html = new StringBuilder();
      if (color != null) html.append("<font color=\"#").append(String.format("%06x", color.getRGB() & 0xFFFFFF)).append("\">");
      if (bold) html.append("<b>");
      html.append(escape(text));
      if (bold) html.append("</b>");
      if (color != null) html.append("</font>");
      return super.write(html.toString(), null);
    }

    @Nullable
    private static TextAttributes getAttributes(@NotNull TextAttributesKey key) {
      EditorColorsManager manager = EditorColorsManager.getInstance();
      EditorColorsScheme scheme = manager == null ? null : manager.getGlobalScheme();
      TextAttributes attributes = scheme == null ? null : scheme.getAttributes(key);
      return attributes != null ? attributes : key.getDefaultAttributes();
    }

    @NotNull
    private static String escape(@NotNull String text) {
      StringBuilder sb = new StringBuilder(text.length());
      for (int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);
        switch (c) {
          case '<': sb.append("&lt;"); break;
          case '>': sb.append("&gt;"); break;
          case '&': sb.append("&amp;"); break;
          default: sb.append(c);
        }
      }
      return sb.toString();
    }
  }
}
