/*
 * Stores the application-wide settings for database consoles and data extractors. The platform
 * persists them as XML in databaseSettings.xml under the config directory, using getState and
 * loadState. All values live in one State object, and the getters and setters read and write it
 * directly; getSettings returns the registered service instance. Both the constructor and
 * loadState fill an empty extractor list from the registered copy actions. loadState then
 * publishes on TOPIC so subscribers can reread the settings, and the nested classes' XML binding
 * annotations give each field its tag or attribute name.
 */
package com.intellij.persistence.database.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StorageScheme;
import com.intellij.persistence.run.actions.CopyAction;
import com.intellij.util.messages.Topic;
import com.intellij.util.xmlb.annotations.AbstractCollection;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.OptionTag;
import com.intellij.util.xmlb.annotations.Property;
import com.intellij.util.xmlb.annotations.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.intellij.lang.annotations.RegExp;
import org.jetbrains.annotations.Nullable;

@com.intellij.openapi.components.State(name = "DatabaseSettings",
    storages = @Storage(
        file = "$APP_CONFIG$/databaseSettings.xml",
        scheme = StorageScheme.DEFAULT))
public class DatabaseSettings implements PersistentStateComponent<DatabaseSettings.State>
{
  /**
   * Default parameter regexes, copied into each new TextMode's pattern list; for example, the
   * first matches ? followed by optional digits, as in ?1, and the second matches a colon before a
   * word, as in :id.
   */
  @RegExp
  public static String[] PARAMETER_PATTERNS = new String[]{"\\?\\d*", "\\:\\w+", "\\@\\w+", "\\$\\{[^$\\{\\}]*\\}", "\\$\\w+\\$", "\\#\\w+\\#"};
  /**
   * Subscribers to this topic on the application message bus receive settingsChanged after each
   * state load or explicit fireSettingsChanged call.
   */
  public static final Topic<Listener> TOPIC = new Topic<Listener>("Database settings", Listener.class);
  public static interface Listener {
    void settingsChanged();
  }
  public static DatabaseSettings getSettings() {
    return ServiceManager.getService(DatabaseSettings.class);
  }
  private State myState = new State();

  public static void fireSettingsChanged() {
    // syncPublisher delivers the call to the current subscribers before this method returns.
    ApplicationManager.getApplication().getMessageBus().syncPublisher(TOPIC).settingsChanged();
  }

  public DatabaseSettings() {
    // A fresh instance has the default extractors even before any saved state is loaded.
    ensureDefaultsSet();
  }

  @Override
  @Nullable
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(State state) {
    // The loaded object replaces the current one outright rather than being merged into it.
    myState = state;
    // Defaults are filled before listeners are notified, so they see the filled extractor list.
    ensureDefaultsSet();
    fireSettingsChanged();
  }

  public int getPageSize() {
    return myState.pageSize;
  }

  public void setPageSize(int pageSize) {
    myState.pageSize = pageSize;
  }

  public boolean isReuseResultTab() {
    return myState.reuseResultTab;
  }

  public void setReuseResultTab(boolean reuseResultTab) {
    myState.reuseResultTab = reuseResultTab;
  }

  public boolean isShowErrorInEditor() {
    return myState.showErrorInEditor;
  }

  public void setShowErrorInEditor(boolean show) {
    myState.showErrorInEditor = show;
  }

  public List<BaseState> getExtractors() {
    // Returns the live list, so changes the caller makes to it change the stored state.
    return myState.extractorList;
  }

  public TextMode getTextMode() {
    return myState.textMode;
  }

  // Fills the extractor list from the registered copy actions, skipping the XSV ones
  private void ensureDefaultsSet() {
    // Runs only when the list is empty, so a saved non-empty list is kept as it is; each added
    // state is named after its action's presentation text.
    if (myState.extractorList.isEmpty()) {
      for (CopyAction copyAction : CopyAction.getAllCopyActions()) {
        final BaseState state = copyAction.createState();
        if (state instanceof XsvState) {
          continue;
        }
        state.name = copyAction.getTemplatePresentation().getText();
        myState.extractorList.add(state);
      }
    }
  }

  /**
   * The whole persisted state; the initializers below are the values for a new install: 500 rows
   * per page, result tab reused and errors shown in the editor.
   */
  public static class State {
    @OptionTag("page-size")
    public int pageSize = 500;
    @OptionTag("reuse-result-tab")
    public boolean reuseResultTab = true;
    @OptionTag("error-in-editor")
    public boolean showErrorInEditor = true;
    /**
     * Written without an extra wrapping tag, so TextMode's own text-mode tag holds its fields.
     */
    @Property(surroundWithTag = false)
    public TextMode textMode = new TextMode();
    /**
     * Listing the three element types lets the serializer write and read each extractor under its
     * own class's tag, which keeps the subclass fields.
     */
    @Tag("extractors")
    @AbstractCollection(surroundWithTag = false, elementTypes = {BaseState.class, StdState.class, XsvState.class})
    public List<BaseState> extractorList = new ArrayList<BaseState>();
  }

  /**
   * Console text settings; equals and hashCode cover all four fields, so two instances with the
   * same separator, the same flags and the same patterns in the same order are equal.
   */
  @Tag("text-mode")
  public static class TextMode {
    @OptionTag("statement-separator")
    public String separator = ";";
    @OptionTag("parameter-pattern-enabled")
    public boolean patternEnabled = false;
    @OptionTag("parameter-pattern-in-sql")
    public boolean useParameterPatternsInSql = false;
    @Tag("parameter-patterns")
    @AbstractCollection(surroundWithTag = false, elementTag = "parameter-pattern")
    public List<String> parameterPatterns = new ArrayList<String>(Arrays.asList(PARAMETER_PATTERNS));

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      TextMode textMode = (TextMode)o;

      if (patternEnabled != textMode.patternEnabled) return false;
      if (useParameterPatternsInSql != textMode.useParameterPatternsInSql) return false;
      if (!parameterPatterns.equals(textMode.parameterPatterns)) return false;
      if (!separator.equals(textMode.separator)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = separator.hashCode();
      result = 31 * result + parameterPatterns.hashCode();
      result = 31 * result + (patternEnabled ? 1 : 0);
      result = 31 * result + (useParameterPatternsInSql ? 1 : 0);
      return result;
    }
  }

  /**
   * Common extractor data: type and name are written as XML attributes of the extractor tag, and
   * both take part in equality.
   */
  @Tag("extractor")
  public static class BaseState implements Cloneable {
    @Attribute("type")
    public String type = "";
    @Attribute("name")
    public String name = "";

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      BaseState baseState = (BaseState)o;

      if (!name.equals(baseState.name)) return false;
      if (!type.equals(baseState.type)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = name.hashCode();
      result = 31 * result + type.hashCode();
      return result;
    }

    @Override
    protected BaseState clone() {
      try {
        return (BaseState)super.clone();
      }
      catch (CloneNotSupportedException e) {
        throw new InternalError();
      }
    }
  }

  /**
   * Adds the row-number and column-name flags; equality also requires the exact same class, so a
   * StdState never equals an XsvState with the same fields.
   */
  @Tag("std-extractor")
  public static class StdState extends BaseState {
    @OptionTag("row-numbers")
    public boolean rowNumber;
    @OptionTag("column-names")
    public boolean columnNames;

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;

      StdState stdState = (StdState)o;

      if (columnNames != stdState.columnNames) return false;
      if (rowNumber != stdState.rowNumber) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = super.hashCode();
      result = 31 * result + (rowNumber ? 1 : 0);
      result = 31 * result + (columnNames ? 1 : 0);
      return result;
    }
  }

  @Tag("xsv-extractor")
  public static class XsvState extends StdState {
    @OptionTag("opening-quote")
    public String openingQuote = "\"";
    @OptionTag("closing-quote")
    public String closingQuote = "\"";
    /**
     * Holds the two characters backslash and n, not a newline character.
     */
    @OptionTag("line-separator")
    public String lineSeparator = "\\n";
    @OptionTag("value-separator")
    public String valueSeparator = ",";
    @OptionTag("line-prefix")
    public String linePrefix = "";
    @OptionTag("line-suffix")
    public String lineSuffix = "";
    @OptionTag("always-quote")
    public boolean alwaysQuote = false;

    public XsvState() {
      // Marks this state as an XSV extractor, whereas a StdState keeps the empty default type.
      type = "xsv";
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;

      XsvState xsvState = (XsvState)o;

      if (alwaysQuote != xsvState.alwaysQuote) return false;
      if (!closingQuote.equals(xsvState.closingQuote)) return false;
      if (!linePrefix.equals(xsvState.linePrefix)) return false;
      if (!lineSeparator.equals(xsvState.lineSeparator)) return false;
      if (!lineSuffix.equals(xsvState.lineSuffix)) return false;
      if (!openingQuote.equals(xsvState.openingQuote)) return false;
      if (!valueSeparator.equals(xsvState.valueSeparator)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = super.hashCode();
      result = 31 * result + openingQuote.hashCode();
      result = 31 * result + closingQuote.hashCode();
      result = 31 * result + lineSeparator.hashCode();
      result = 31 * result + valueSeparator.hashCode();
      result = 31 * result + linePrefix.hashCode();
      result = 31 * result + lineSuffix.hashCode();
      result = 31 * result + (alwaysQuote ? 1 : 0);
      return result;
    }
  }
}
