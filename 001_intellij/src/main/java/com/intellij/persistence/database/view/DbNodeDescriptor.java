/*
 * Describes one database element as a tree node: its label, grey detail text, validity styling,
 * navigation target and equality. Each node finds its display options by walking up parent
 * descriptors to the DbRootNodeDescriptor, so a descriptor must sit under such a root before
 * update or toString runs. Labels depend on the FLATTEN flag. When flattened, a data source with
 * exactly one catalog holding exactly one schema shows that schema beside its own name, and its
 * children drop the schema qualifier.
 */
package com.intellij.persistence.database.view;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.util.treeView.AbstractTreeBuilder;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.ide.util.treeView.PresentableNodeDescriptor;
import com.intellij.javaee.dataSource.DatabaseTableData;
import com.intellij.javaee.dataSource.DatabaseTableFieldData;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.TypeSafeDataProvider;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.database.DataSourceInfo;
import com.intellij.persistence.database.DatabaseElementInfo;
import com.intellij.persistence.database.DatabaseProcedureInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DbUtil;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.console.JdbcDriverManager;
import com.intellij.persistence.database.editor.DatabaseEditorHelper;
import com.intellij.persistence.database.psi.DbCatalogElement;
import com.intellij.persistence.database.psi.DbColumnElement;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.psi.DbProcedureElement;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.database.psi.DbSchemaElement;
import com.intellij.persistence.database.psi.DbTableElement;
import com.intellij.persistence.database.vfs.DatabaseElementVirtualFileImpl;
import com.intellij.pom.Navigatable;
import com.intellij.ui.JBColor;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ui.update.ComparableObject;
import com.intellij.util.ui.update.ComparableObjectCheck;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbNodeDescriptor extends PresentableNodeDescriptor implements TypeSafeDataProvider, ComparableObject {
  public final static DbNodeDescriptor[] EMPTY_ARRAY = new DbNodeDescriptor[0];
  private final DbElement myElement;

  public DbNodeDescriptor(DbElement element, NodeDescriptor parentDescriptor) {
    super(element.getProject(), parentDescriptor);
    myElement = element;
  }

  /**
   * Starts at the parent, not at this node, which is why DbRootNodeDescriptor overrides this
   * method to return its own options. A node with no root ancestor fails with AssertionError.
   */
  protected DatabaseViewOptions getViewOptions() {
    NodeDescriptor descriptor = getParentDescriptor();
    while (descriptor != null) {
      if (descriptor instanceof DbRootNodeDescriptor) {
        return ((DbRootNodeDescriptor)descriptor).getViewOptions();
      }
      descriptor = descriptor.getParentDescriptor();
    }

    throw new AssertionError("root node not found");
  }

  public DbElement getElement() {
    return myElement;
  }

  @Nullable
  public static String getElementName(DbElement element) {
    // Without a tree to consult, this overload always behaves as if FLATTEN were on.
    return getElementName(element, true);
  }

  @Nullable
  public static String getElementName(DbElement element, AbstractTreeBuilder treeBuilder) {
    // Casts the builder's structure to DatabaseStructure, so it only works for trees built on that
    // structure.
    DatabaseStructure structure = (DatabaseStructure)treeBuilder.getTreeStructure();
    return getElementName(element, structure.getViewOptions().FLATTEN);
  }

  @Nullable
  private static String getElementName(DbElement element, boolean flatten) {
    // Returns null for invalid elements; getElementNameImpl then turns that into the no-name
    // placeholder.
    if (!element.isValid()) return null;
    if (element instanceof DbColumnElement) {
      return element.getName();
    }
    if (element instanceof DatabaseElementInfo) {
      boolean addSchema;
      String packageName;
      if (flatten) {
        DbDataSourceElement dataSourceElement = element.getDataSource();
        List<DbCatalogElement> catalogs = dataSourceElement.getCatalogs();
        // qualify unless the data source has exactly one catalog with exactly one schema
        addSchema = catalogs.size() != 1 || catalogs.get(0).getSchemas().size() != 1;
        // The package prefix only matters when addSchema is false, since the qualified-name branch
        // ignores it. A procedure "calc" in package "billing" then reads "billing.calc".
        packageName = element instanceof DatabaseProcedureInfo ? ((DatabaseProcedureInfo)element).getPackage() : null;
      } else {
        addSchema = false;
        packageName = null;
      }
      return addSchema
             ? DbUtil.getQualifiedName(element)
             : packageName != null ? packageName + "." + element.getName() : element.getName();
    }

    if (element instanceof DbSchemaElement) {
      // This is the reverse of the rule above: flattened schemas show a bare name, while nested
      // ones are qualified.
      return flatten ? element.getName() : DbUtil.getQualifiedName(element);
    }
    return element.getName();
  }

  protected void update(PresentationData data) {
    DbElement element = getElement();
    // Invalid elements leave the presentation untouched, so the node keeps whatever it showed
    // before.
    if (!element.isValid()) return;

    data.setChanged(true);
    final Icon icon = element.getIcon();
    data.setIcon(icon);

    boolean flatten = getViewOptions().FLATTEN;

    boolean invalid = false;
    // The descriptor's validity check comes first. Only a valid local data source is also tested
    // for whether a connection can be made, and a failed test marks the node invalid.
    if (!isValid()) {
      invalid = true;
    }
    else if (element instanceof DbDataSourceElement && element.getDelegate() instanceof LocalDataSource) {
      invalid = !DbImplUtil.canConnectTo(element);
    }

    String elementName = getElementNameImpl(getElement(), flatten);

    // Invalid nodes get a non-regular attribute built from the descriptor's color with red as the
    // extra color. Valid nodes use regular text.
    SimpleTextAttributes attr = !invalid
                                ? SimpleTextAttributes.REGULAR_ATTRIBUTES
                                : new SimpleTextAttributes(8, getColor(), JBColor.RED);

    data.addText(new ColoredFragment(elementName, null, attr));
    data.setTooltip(getTooltip());

    if (element instanceof DbDataSourceElement) {
      DbDataSourceElement dataSourceElement = (DbDataSourceElement)element;
      List<DbCatalogElement> catalogs = dataSourceElement.getCatalogs();

      // The && chain short-circuits, so catalogs.get(0) is reached only when the list has exactly
      // one entry. This mirrors the addSchema test in getElementName: when children drop the
      // schema qualifier, the data source shows it here instead.
      boolean appendCatalog = flatten;
      appendCatalog = appendCatalog && catalogs.size() == 1;
      appendCatalog = appendCatalog && catalogs.get(0).getSchemas().size() == 1;

      if (appendCatalog) {
        String catalog = DbUtil.getQualifiedName(catalogs.get(0).getSchemas().get(0));
        if (StringUtil.isNotEmpty(catalog)) {
          data.addText(" (" + catalog + ")", SimpleTextAttributes.GRAY_ITALIC_ATTRIBUTES);
        }
      }

      if (element.getDelegate() instanceof LocalDataSource) {
        JdbcDriverManager driverManager = JdbcDriverManager.getDriverManager(element.getProject());
        // Any active configuration for this local data source counts as connected.
        if (!driverManager.getActiveConfigurations((LocalDataSource)element.getDelegate()).isEmpty()) {
          data.addText(" [connected]", SimpleTextAttributes.GRAY_ITALIC_ATTRIBUTES);
        }
      }
    }
    else if (element instanceof DbSchemaElement) {
      data.addText(": schema", SimpleTextAttributes.GRAYED_ATTRIBUTES);
    }
    else if (element instanceof DbColumnElement) {
      DbColumnElement column = (DbColumnElement)element;
      // Renders the column's SQL type through DdlBuilder configured for this element, so the text
      // follows that element's dialect.
      String s = new DdlBuilder().configureFor(element).type(column).getStatement();
      data.addText(": " + s, SimpleTextAttributes.GRAYED_ATTRIBUTES);

      if (column.isAutoIncrement()) {
        data.addText(" (auto increment)", SimpleTextAttributes.GRAYED_ATTRIBUTES);
      }
    }
    else if (element instanceof DbTableElement) {
      DbTableElement tableElement = (DbTableElement)element;
      data.addText(": " + StringUtil.toLowerCase(tableElement.getTableType().getTitle()), SimpleTextAttributes.GRAYED_ATTRIBUTES);
    }
    else if (element instanceof DbProcedureElement) {
      DbProcedureElement procedureElement = (DbProcedureElement)element;
      List<? extends DatabaseProcedureInfo.Prototype> prototypes = procedureElement.getPrototypes();
      if (!prototypes.isEmpty()) {
        StringBuilder sb = new StringBuilder();

        // Only the first prototype is rendered in the dialect's syntax; the rest are counted.
        // Example: three prototypes give the first signature followed by " and 2 more...".
        DatabaseProcedureInfo.Prototype prototype = prototypes.get(0);
        DdlBuilder builder = new DdlBuilder(sb).configureFor(element);
        DbImplUtil.getDatabaseDialect(procedureElement).sqlDefinePrototype(builder, prototype, false);
        if (prototypes.size() > 1) {
          sb.append(" and ").append(prototypes.size() - 1).append(" more...");
        }

        data.addText(sb.toString(), SimpleTextAttributes.GRAYED_ATTRIBUTES);
      }
    }
    else if (element instanceof DatabaseTableKeyInfo) {
      DatabaseTableKeyInfo keyInfo = (DatabaseTableKeyInfo)element;
      data.addText(": (" + StringUtil.join(keyInfo.getColumnNames(), ",") + ")", SimpleTextAttributes.GRAYED_ATTRIBUTES);
    }

  }

  public static String getElementNameImpl(DbElement dbElement, boolean flatten) {
    // Turns an empty name into null and then replaces null with the "node.noname" message. A null,
    // empty or invalid element therefore always yields the placeholder, never an empty label.
    return StringUtil.notNullize(StringUtil.nullize(DbNodeDescriptor.getElementName(dbElement, flatten)),
                                 DatabaseMessages.message("node.noname"));
  }

  /**
   * Returns null, so no child of this node is ever offered for highlighting.
   */
  public PresentableNodeDescriptor getChildToHighlightAt(int index) {
    return null;
  }

  public void calcData(DataKey key, DataSink sink) {
    if (CommonDataKeys.NAVIGATABLE.equals(key)) {
      DbElement element = getElement();

      Object underlying = element.getDelegate();
      // A delegate that is itself navigatable is used directly. Otherwise navigation goes through
      // a database virtual file or a resolved DbElement.
      if (underlying instanceof Navigatable) {
        sink.put(CommonDataKeys.NAVIGATABLE, (Navigatable) underlying);
      } else {
        // An element whose parent is a table, such as a column, is swapped for that table. The
        // virtual-file lookup and the final fallback both use the table.
        element = element.getDbParent() instanceof DbTableElement ? element.getDbParent() : element;
        final DatabaseElementVirtualFileImpl databaseElement = DatabaseElementVirtualFileImpl.findFile(element);
        // The file is opened only if it can show table data or a definition; otherwise the code
        // falls through to resolving the delegate.
        if (databaseElement != null && (DatabaseEditorHelper.isTableDataAvailable(databaseElement) || DatabaseEditorHelper.isDefinitionAvailable(databaseElement))) {
          sink.put(CommonDataKeys.NAVIGATABLE, new OpenFileDescriptor(databaseElement.getProject(), databaseElement));
        } else {
          final DbElement dbElement = getDbElement(getProject(), underlying);
          // If the delegate cannot be resolved, the element (or its parent table) itself becomes
          // the navigation target.
          sink.put(CommonDataKeys.NAVIGATABLE, dbElement == null ? element : dbElement);
        }
      }
    }
    else if (CommonDataKeys.PSI_ELEMENT.equals(key)) {
      sink.put(CommonDataKeys.PSI_ELEMENT, getElement());
    }
  }

  @Nullable
  private static DbElement getDbElement(final Project project, Object underlying) {
    // Accepts either table data, or field data, from which it takes the owning table. Any other
    // delegate, null included, leaves past null and makes the method return null.
    final DatabaseTableData past = underlying instanceof DatabaseTableData
                                   ? (DatabaseTableData) underlying
                                   : underlying instanceof DatabaseTableFieldData
                                     ? ((DatabaseTableFieldData) underlying).getTable()
                                     : null;
    final DataSourceInfo info = past != null ? past.getDataSource() : null;
    if (info == null) {
      return null;
    }
    final DbPsiFacade facade = DbPsiFacade.getInstance(project);
    // Looks the data source up by unique id, then the table by name, schema and catalog. A missing
    // data source or table yields null.
    final DbDataSourceElement dataSourceElement = facade.findDataSource(info.getUniqueId());
    final DbTableElement table = dataSourceElement == null
                                 ? null
                                 : dataSourceElement.findTable(past.getName(), past.getSchema(), past.getCatalog());
    // The identity check tells the table case from the field case: when the delegate was the table
    // data, the table is the answer. Otherwise the delegate must be field data, and its column is
    // looked up by name.
    if (table == null || underlying == past) {
      return table;
    }
    return table.findColumn(((DatabaseTableFieldData) underlying).getName());
  }

  public boolean isValid() {
    return getElement().isValid();
  }

  @Nullable
  public String getTooltip() {
    return null;
  }

  public int getWeight() {
    return getElement().getWeight();
  }

  public String toString() {
    DbElement element = getElement();
    if (element != null && element.isValid()) {
      // A null name from getElementName becomes an empty string here, not the placeholder used in
      // the node label.
      return StringUtil.notNullize(getElementName(element, getViewOptions().FLATTEN), "");
    }
    return super.toString();
  }

  @NotNull
  public Object[] getEqualityObjects() {
    // Equality, via ComparableObjectCheck in equals and hashCode, is decided by the wrapped
    // element alone. Two descriptors for the same element compare equal whatever their parents
    // are.
    return new Object[]{
      myElement
    };
  }

  public final boolean equals( Object obj ) {
    return ComparableObjectCheck.equals( this, obj );
  }

  public final int hashCode() {
    int rc = super.hashCode();
    return ComparableObjectCheck.hashCode( this, rc );
  }
}
