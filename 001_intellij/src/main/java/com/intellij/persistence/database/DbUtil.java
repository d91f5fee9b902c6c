package com.intellij.persistence.database;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.dialects.GenericDialect;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.psi.PsiNamedElement;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lookups of database objects by name, their qualified names, and the names of data sources.
 */
public class DbUtil {
  public static final Function<PsiNamedElement, String> TO_NAME_MAPPER = new Function<PsiNamedElement, String>() {
    public String fun(PsiNamedElement element) {
      return element.getName();
    }
  };

  private DbUtil() {
  }

  /**
   * The names of the element and its database parents, outermost first, joined by dots; the data
   * source and unnamed catalogs and schemas are left out: "CATALOG.SCHEMA.TABLE.COLUMN".
   */
  @NotNull
  public static String getQualifiedName(@Nullable DbElement element) {
    List<String> names = new ArrayList<String>();
    for (DbElement e = element; e != null && !(e instanceof DbDataSourceElement); e = e.getDbParent()) {
      if (StringUtil.isNotEmpty(e.getName())) names.add(0, e.getName());
    }
    return StringUtil.join(names, ".");
  }

  /** catalog.schema.name of the element, without the empty parts. */
  @NotNull
  public static String getElementQualifiedName(@NotNull DatabaseElementInfo element) {
    return getQualifiedName(element.getCatalog(), element.getSchema(), element.getName());
  }

  /** catalog.schema.name, without the empty parts: "PUBLIC.T" when there is no catalog. */
  @NotNull
  public static String getQualifiedName(@Nullable String catalog, @Nullable String schema, @Nullable String name) {
    List<String> names = new ArrayList<String>(3);
    if (StringUtil.isNotEmpty(catalog)) names.add(catalog);
    if (StringUtil.isNotEmpty(schema)) names.add(schema);
    names.add(StringUtil.notNullize(name));
    return StringUtil.join(names, ".");
  }

  /**
   * The element with the name in the schema and catalog. A name that matches exactly is preferred
   * to one that matches ignoring case; an empty or null schema or catalog matches any, after the
   * elements that have none. Items that are no element infos are passed over.
   */
  @Nullable
  public static DatabaseElementInfo findElement(@Nullable String name,
                                                @Nullable String schema,
                                                @Nullable String catalog,
                                                @NotNull Collection<?> elements) {
    if (name == null) return null;
    for (int pass = 0; pass < 4; pass++) {
      boolean caseSensitive = pass % 2 == 0;
      boolean exactPlace = pass < 2;
      for (Object o : elements) {
        if (!(o instanceof DatabaseElementInfo)) continue;
        DatabaseElementInfo element = (DatabaseElementInfo)o;
        if (!Comparing.strEqual(name, element.getName(), caseSensitive)) continue;
        if (exactPlace ? samePart(schema, element.getSchema()) && samePart(catalog, element.getCatalog())
                       : matchesPart(schema, element.getSchema()) && matchesPart(catalog, element.getCatalog())) {
          return element;
        }
      }
    }
    return null;
  }

  private static boolean samePart(@Nullable String part, @Nullable String elementPart) {
    return Comparing.equal(StringUtil.nullize(part), StringUtil.nullize(elementPart));
  }

  private static boolean matchesPart(@Nullable String part, @Nullable String elementPart) {
    return StringUtil.isEmpty(part) || Comparing.strEqual(part, elementPart, false);
  }

  /** The table of the data source with the name in the schema and catalog (see {@link #findElement}). */
  @Nullable
  public static DatabaseTableLongInfo findTable(@NotNull DataSourceInfo dataSource,
                                                @Nullable String name,
                                                @Nullable String schema,
                                                @Nullable String catalog) {
    return (DatabaseTableLongInfo)findElement(name, schema, catalog, dataSource.getTables());
  }

  /** The column of the table with the name; an exact match is preferred to one that ignores case. */
  @Nullable
  public static DatabaseColumnInfo findColumn(@NotNull DatabaseTableLongInfo table, @Nullable String name) {
    return findByName(name, table.getColumns());
  }

  /**
   * The column, key, element or named element of the list with the name; an exact match is
   * preferred to one that ignores case.
   */
  @Nullable
  public static <T> T findByName(@Nullable String name, @NotNull Collection<? extends T> items) {
    if (name == null) return null;
    T ignoringCase = null;
    for (T item : items) {
      String itemName = getName(item);
      if (name.equals(itemName)) return item;
      if (ignoringCase == null && name.equalsIgnoreCase(itemName)) ignoringCase = item;
    }
    return ignoringCase;
  }

  @Nullable
  private static String getName(@Nullable Object item) {
    if (item instanceof DatabaseTypedElementInfo) return ((DatabaseTypedElementInfo)item).getName();
    if (item instanceof DatabaseTableKeyInfo) return ((DatabaseTableKeyInfo)item).getName();
    if (item instanceof DatabaseElementInfo) return ((DatabaseElementInfo)item).getName();
    if (item instanceof PsiNamedElement) return ((PsiNamedElement)item).getName();
    return null;
  }

  /**
   * Whether the element's name must be written with its case kept: the data source keeps names
   * as they are, or the name is not in the case that names written without quotes are folded to.
   */
  public static boolean isCaseSensitive(@Nullable String name, @NotNull DbElement element) {
    if (name == null) return false;
    CaseMode mode = element.getDataSource().getPlainIdentifierCase();
    switch (mode) {
      case EXACT:
        return true;
      case UPPER:
        return !name.equals(name.toUpperCase(Locale.ENGLISH));
      case LOWER:
        return !name.equals(name.toLowerCase(Locale.ENGLISH));
      default:
        return false;
    }
  }

  /** The SQL language dialect of the data source's database; the generic one when it isn't known. */
  @NotNull
  public static Language guessSqlDialect(@Nullable Project project, @NotNull DatabaseConnectionInfo dataSource) {
    return DbSqlUtil.getSqlDialect(ObjectUtils.notNull(DbImplUtil.guessDatabaseDialect(dataSource), GenericDialect.INSTANCE));
  }

  /** The names of the project's data sources, in a set the caller may change. */
  @NotNull
  public static Set<String> getExistingDataSourceNames(@NotNull Project project) {
    Set<String> result = new LinkedHashSet<String>();
    for (DbDataSourceElement dataSource : DbPsiFacade.getInstance(project).getDataSources()) {
      result.add(dataSource.getName());
    }
    return result;
  }

  /** The base name, or the first of "base (2)", "base (3)"... that no data source of the project has. */
  @NotNull
  public static String createNewDataSourceName(@NotNull Project project, @Nullable String baseName) {
    return createNewDataSourceName(baseName, getExistingDataSourceNames(project));
  }

  @NotNull
  public static String createNewDataSourceName(@Nullable String baseName, @NotNull Set<String> existingNames) {
    String base = StringUtil.isEmptyOrSpaces(baseName) ? "Data Source" : baseName.trim();
    if (!existingNames.contains(base)) return base;
    for (int i = 2; ; i++) {
      String name = base + " (" + i + ")";
      if (!existingNames.contains(name)) return name;
    }
  }
}
