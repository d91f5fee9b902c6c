// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

/** The host's icons. The host's art is not shipped: each is a blank placeholder unless the class path has the image. */
public class AllIcons {
  private static Icon load(String path) {
    return IconLoader.getIcon(path, AllIcons.class);
  }

  public static class Actions {
    public static final Icon Cancel = load("/actions/cancel.png");
    public static final Icon Clean = load("/actions/clean.png");
    public static final Icon CleanLight = load("/actions/cleanLight.png");
    public static final Icon Cross = load("/actions/cross.png");
    public static final Icon Execute = load("/actions/execute.png");
    public static final Icon Find = load("/actions/find.png");
    public static final Icon Rerun = load("/actions/rerun.png");
    public static final Icon Reset = load("/actions/reset.png");
    public static final Icon Search = load("/actions/search.png");
    public static final Icon Suspend = load("/actions/suspend.png");
  }

  public static class Debugger {
    public static final Icon Console = load("/debugger/console.png");
  }

  public static class FileTypes {
    public static final Icon Archive = load("/fileTypes/archive.png");
    public static final Icon Java = load("/fileTypes/java.png");
    public static final Icon Text = load("/fileTypes/text.png");
    public static final Icon Unknown = load("/fileTypes/unknown.png");
    public static final Icon Xml = load("/fileTypes/xml.png");
  }

  public static class General {
    public static final Icon Settings = load("/general/settings.png");
    public static final Icon SplitCenterV = load("/general/splitCenterV.png");
    public static final Icon SplitDown = load("/general/splitDown.png");
    public static final Icon SplitUp = load("/general/splitUp.png");
  }

  public static class Ide {
    public static final Icon Statusbar_arrows = load("/ide/statusbar_arrows.png");
  }

  public static class Javaee {
    public static final Icon DataSourceImport = load("/javaee/dataSourceImport.png");
    public static final Icon EmbeddedAttributeOverlay = load("/javaee/embeddedAttributeOverlay.png");
    public static final Icon InheritedAttributeOverlay = load("/javaee/inheritedAttributeOverlay.png");
    public static final Icon PersistenceAttribute = load("/javaee/persistenceAttribute.png");
    public static final Icon PersistenceEmbeddable = load("/javaee/persistenceEmbeddable.png");
    public static final Icon PersistenceMappedSuperclass = load("/javaee/persistenceMappedSuperclass.png");
  }

  public static class Json {
    public static final Icon Array = load("/json/array.png");
    public static final Icon Object = load("/json/object.png");
  }

  public static class Nodes {
    public static final Icon Folder = load("/nodes/folder.png");
  }

  public static class Providers {
    public static final Icon Liquibase = load("/providers/liquibase.png");
  }

  public static class RunConfigurations {
    public static final Icon ConfigurationWarning = load("/runConfigurations/configurationWarning.png");
    public static final Icon Ql_console = load("/runConfigurations/ql_console.png");
  }

  public static class Toolwindows {
    public static final Icon ToolWindowMessages = load("/toolwindows/toolWindowMessages.png");
  }
}
