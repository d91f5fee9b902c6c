/*
 * Connects the global DatabaseSettings to a settings page made of a general-properties component
 * and an export-extractors component. reset copies stored values into the UI, isModified compares
 * them field by field, and apply writes them back and then notifies listeners. The export part of
 * each step is delegated to DatabaseExportPropertiesComponent and always runs after the general
 * fields.
 */
package com.intellij.persistence.database.settings;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.util.Comparing;

import java.awt.BorderLayout;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatabaseConfigurable implements SearchableConfigurable {
  public static final String CONFIGURABLE_ID = "database.main";
  private final DatabaseGeneralPropertiesComponent myComponent = new DatabaseGeneralPropertiesComponent();
  private final DatabaseExportPropertiesComponent myExportComponent = new DatabaseExportPropertiesComponent();


  public DatabaseConfigurable() {
    // Places the export panel inside the general component's placeholder, so createComponent
    // returns one panel that holds both editors.
    myComponent.getExportComponentPlaceholder().add(myExportComponent.getComponent(), BorderLayout.CENTER);
  }

  @NotNull
  public String getId() {
    return CONFIGURABLE_ID;
  }

  @Nullable
  public Runnable enableSearch(String option) {
    // No search action is supplied for any option.
    return null;
  }

  @Nls
  public String getDisplayName() {
    return "Database";
  }

  @Nullable
  public String getHelpTopic() {
    return "preferences.database";
  }

  @Nullable
  public JComponent createComponent() {
    return myComponent.getComponent();
  }

  public boolean isModified() {
    DatabaseSettings settings = DatabaseSettings.getSettings();
    if (settings.getPageSize() != myComponent.getPageSize()) return true;
    // "reuse result tab" is the inverse of "open results in new tab"
    if (settings.isReuseResultTab() == myComponent.isOpenResultsInNewTab()) return true;
    if (settings.isShowErrorInEditor() != myComponent.isShowErrorInEditor()) return true;
    // Comparing.equal counts two nulls as equal, so a separator that is null in both the settings
    // and the UI is not reported as a change.
    if (!Comparing.equal(settings.getTextMode().separator, myComponent.getStatementsSeparator())) return true;
    // The stored pattern list and the UI's list are compared with equals, element by element in
    // order.
    if (!Comparing.equal(settings.getTextMode().parameterPatterns, myComponent.getParamPatterns())) return true;
    if (!Comparing.equal(settings.getTextMode().patternEnabled, myComponent.isParamPatternEnabled())) return true;
    if (!Comparing
      .equal(settings.getTextMode().useParameterPatternsInSql, myComponent.isUseParameterPatternsInSql())) return true;
    // The extractor list is compared last; any difference in it alone marks the page modified.
    if (myExportComponent.isModified(settings)) return true;
    return false;
  }

  public void apply() throws ConfigurationException {
    DatabaseSettings settings = DatabaseSettings.getSettings();
    settings.setPageSize(myComponent.getPageSize());
    settings.setReuseResultTab(!myComponent.isOpenResultsInNewTab());
    settings.setShowErrorInEditor(myComponent.isShowErrorInEditor());
    settings.getTextMode().separator = myComponent.getStatementsSeparator();
    settings.getTextMode().patternEnabled = myComponent.isParamPatternEnabled();
    settings.getTextMode().useParameterPatternsInSql = myComponent.isUseParameterPatternsInSql();
    // The text mode's existing pattern list is cleared and refilled rather than replaced, so the
    // same list object stays in the settings.
    settings.getTextMode().parameterPatterns.clear();
    settings.getTextMode().parameterPatterns.addAll(myComponent.getParamPatterns());

    myExportComponent.apply(settings);

    // The change event fires only after every field and the extractor list are written, so
    // listeners see the complete new state.
    DatabaseSettings.fireSettingsChanged();
  }

  public void reset() {
    DatabaseSettings settings = DatabaseSettings.getSettings();
    myComponent.setResultPageSize(settings.getPageSize());
    // This negation mirrors the one in apply, so after reset isModified reports no change for this
    // flag.
    myComponent.setOpenResultsInNewTab(!settings.isReuseResultTab());
    myComponent.setShowErrorInEditor(settings.isShowErrorInEditor());
    myComponent.setStatementsSeparator(settings.getTextMode().separator);
    myComponent.setParamPatterns(settings.getTextMode().parameterPatterns);
    myComponent.setParamPatternEnabled(settings.getTextMode().patternEnabled);
    myComponent.setUseParamPatternsInSql(settings.getTextMode().useParameterPatternsInSql);

    myExportComponent.reset(settings);
  }

  public void disposeUIResources() {
  }

}
