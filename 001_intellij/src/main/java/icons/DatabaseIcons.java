/*
 * Holds the plug-in's icons as static constants, each built once by load while the class is
 * initialised, in the order the fields are declared. Every path is absolute under /icons/database
 * and is resolved against this class, so the class path that loads DatabaseIcons is the one
 * searched. Other code takes the constants directly; DataSourceStorageFileType, for one, shows DB
 * as the icon of its file type.
 */
package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

/**
 * The plug-in's icons. The art is not shipped, so each name is a blank placeholder unless an image
 * lies at its path on the class path.
 */
public class DatabaseIcons {
  /**
   * Field initialisers call this before any constant exists, so it must read no static field of
   * this class; IconLoader.getIcon looks the path up as a resource of DatabaseIcons.
   */
  private static Icon load(String path) {
    return IconLoader.getIcon(path, DatabaseIcons.class);
  }

  /**
   * Each constant keeps the object load returns for the life of the class, so callers can compare
   * icons by reference; a new icon needs both a field here and an image at its path.
   */
  public static final Icon AddRow = load("/icons/database/addRow.png");
  public static final Icon BlueKey = load("/icons/database/blueKey.png");
  public static final Icon Catalog = load("/icons/database/catalog.png");
  public static final Icon Col = load("/icons/database/col.png");
  public static final Icon ColBlueKey = load("/icons/database/colBlueKey.png");
  public static final Icon ColBlueKeyDot = load("/icons/database/colBlueKeyDot.png");
  public static final Icon ColBlueKeyDotIndex = load("/icons/database/colBlueKeyDotIndex.png");
  public static final Icon ColBlueKeyIndex = load("/icons/database/colBlueKeyIndex.png");
  public static final Icon ColDot = load("/icons/database/colDot.png");
  public static final Icon ColDotIndex = load("/icons/database/colDotIndex.png");
  public static final Icon ColGoldBlueKey = load("/icons/database/colGoldBlueKey.png");
  public static final Icon ColGoldBlueKeyDot = load("/icons/database/colGoldBlueKeyDot.png");
  public static final Icon ColGoldBlueKeyDotIndex = load("/icons/database/colGoldBlueKeyDotIndex.png");
  public static final Icon ColGoldBlueKeyIndex = load("/icons/database/colGoldBlueKeyIndex.png");
  public static final Icon ColGoldKey = load("/icons/database/colGoldKey.png");
  public static final Icon ColGoldKeyDot = load("/icons/database/colGoldKeyDot.png");
  public static final Icon ColGoldKeyDotIndex = load("/icons/database/colGoldKeyDotIndex.png");
  public static final Icon ColGoldKeyIndex = load("/icons/database/colGoldKeyIndex.png");
  public static final Icon ColIndex = load("/icons/database/colIndex.png");
  public static final Icon Commit = load("/icons/database/commit.png");
  public static final Icon ConsoleRun = load("/icons/database/consoleRun.png");
  /**
   * The hover variants are separate constants with their own paths, so a button that swaps between
   * the plain and hover icon needs both images to be present.
   */
  public static final Icon ConsoleRunHover = load("/icons/database/consoleRunHover.png");
  /**
   * The field name differs in case from its file name, dB.png; a lookup on a case-sensitive class
   * path has to match the path exactly as written.
   */
  public static final Icon DB = load("/icons/database/dB.png");
  public static final Icon DataSourceFolder = load("/icons/database/dataSourceFolder.png");
  public static final Icon ExportDDL = load("/icons/database/exportDDL.png");
  public static final Icon FilterAndOrder = load("/icons/database/filterAndOrder.png");
  public static final Icon Func = load("/icons/database/func.png");
  public static final Icon GoldKey = load("/icons/database/goldKey.png");
  public static final Icon Index = load("/icons/database/index.png");
  /**
   * The play icons keep an underscore in both the field name and the path, so renaming one without
   * the other leaves the icon pointing at a different resource.
   */
  public static final Icon Play_back = load("/icons/database/play_back.png");
  public static final Icon Play_first = load("/icons/database/play_first.png");
  public static final Icon Play_forward = load("/icons/database/play_forward.png");
  public static final Icon Play_last = load("/icons/database/play_last.png");
  public static final Icon Proc = load("/icons/database/proc.png");
  public static final Icon ProcGroup = load("/icons/database/procGroup.png");
  public static final Icon Rollback = load("/icons/database/rollback.png");
  public static final Icon Schema = load("/icons/database/schema.png");
  public static final Icon SchemaRefresh = load("/icons/database/schemaRefresh.png");
  public static final Icon SchemaRefreshHover = load("/icons/database/schemaRefreshHover.png");
  public static final Icon Sequence = load("/icons/database/sequence.png");
  public static final Icon Sql = load("/icons/database/sql.png");
  public static final Icon Table = load("/icons/database/table.png");
  public static final Icon ToolWindowConsole = load("/icons/database/toolWindowConsole.png");
  public static final Icon View = load("/icons/database/view.png");
}
