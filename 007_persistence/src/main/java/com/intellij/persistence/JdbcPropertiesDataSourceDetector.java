/*
 * Looks for JDBC connection settings in each properties file the project's reference manager
 * visits, and reports each file as a candidate data source. For each file, the shared builder is
 * named after the file and given driver, URL, user and password values. These are looked up
 * through comma-separated key alias lists from the message bundle. The builder is then committed
 * with the file as its source.
 */
package com.intellij.persistence;

import com.intellij.database.autoconfig.DataSourceDetector;
import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.PropertiesReferenceManager;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class JdbcPropertiesDataSourceDetector extends DataSourceDetector {
  @Override
  public void collectDataSources(@NotNull final Project project, @NotNull final DataSourceDetector.Builder builder) {
    final PropertiesReferenceManager manager = PropertiesReferenceManager.getInstance(project);

    manager.processAllPropertiesFiles((baseName, propertiesFile) -> {
      builder.withName(propertiesFile.getVirtualFile().getNameWithoutExtension());

      collect(builder, Property.DRIVER_CLASS, propertiesFile, PersistenceMessages.message("import.aliases.jdbc.driver"));
      collect(builder, Property.URL, propertiesFile, PersistenceMessages.message("import.aliases.jdbc.url"));
      collect(builder, Property.USERNAME, propertiesFile, PersistenceMessages.message("import.aliases.jdbc.user"));
      collect(builder, Property.PASSWORD, propertiesFile, PersistenceMessages.message("import.aliases.jdbc.password"));

      builder.commit("jdbc.properties", propertiesFile.getContainingFile());

      // Returning true keeps the scan going over the remaining properties files.
      return true;
    });
  }

  private static void collect(@NotNull DataSourceDetector.Builder b,
                              @NotNull Property p,
                              @NotNull PropertiesFile propertiesFile,
                              @NonNls String keys) {
    // Splits the alias list on commas, leaving out the separators and empty entries.
    for (String key : StringUtil.split(keys, ",", true, true)) {
      IProperty property = propertiesFile.findPropertyByKey(key);

      // Aliases absent from this file are skipped; if several are present, each value is passed to
      // the builder in alias order.
      if (property == null) {
        continue;
      }

      b.with(p, property.getValue());
    }
  }
}
