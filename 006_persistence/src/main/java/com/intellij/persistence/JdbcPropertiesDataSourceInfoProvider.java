/*
 * Turns each properties file in the project into a candidate data source. For each file it reads
 * driver, URL, user and password values under comma-separated lists of alias keys taken from
 * message bundle entries. It hands them to the inherited getInfo, with the file's base name as the
 * data source name. Files for which getInfo returns null are left out, and the rest are paired
 * with their file element.
 */
package com.intellij.persistence;

import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.PropertiesFileProcessor;
import com.intellij.lang.properties.PropertiesReferenceManager;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class JdbcPropertiesDataSourceInfoProvider extends DataSourceInfoProvider{
  public Collection<Pair<PsiElement, DataSourceInfo>> getDataSources(Project project) {
    // Each alias message is split on commas, so one setting can be read from several possible
    // keys.
    final String regexp=",";
    final ArrayList<Pair<PsiElement, DataSourceInfo>> result = new ArrayList<Pair<PsiElement, DataSourceInfo>>();
    PropertiesReferenceManager.getInstance(project).processAllPropertiesFiles(new PropertiesFileProcessor() {
      public boolean process(String baseName, PropertiesFile propertiesFile) {
        final DataSourceInfo info = getInfo("jdbc.properties", propertiesFile.getVirtualFile().getNameWithoutExtension(),
                                            getValue(propertiesFile, PersistenceMessages.message("import.aliases.jdbc.driver").split(regexp)),
                                            getValue(propertiesFile, PersistenceMessages.message("import.aliases.jdbc.url").split(regexp)),
                                            getValue(propertiesFile, PersistenceMessages.message("import.aliases.jdbc.user").split(regexp)),
                                            getValue(propertiesFile, PersistenceMessages.message("import.aliases.jdbc.password").split(regexp)));
        if (info != null) result.add(Pair.<PsiElement,DataSourceInfo>create(propertiesFile, info));
        // Returning true keeps the processor going through every properties file.
        return true;
      }
    });
    return result;
  }

  @Nullable
  private static Collection<String> getValue(final PropertiesFile propertiesFile, @NonNls final String... alias) {
    final ArrayList<String> result = new ArrayList<String>();
    for (String name : alias) {
      if (!StringUtil.isEmptyOrSpaces(name)) {
        IProperty property = propertiesFile.findPropertyByKey(name.trim());
        String value =  property == null ? null : property.getValue();
        ContainerUtil.addIfNotNull(value, result);
      }
    }
    return result;
  }
}
