/*
 * Finds XML tags named Resource across the project and its libraries and reports each one as a
 * data source, copying its connection attributes into the supplied builder.
 */
package com.intellij.persistence;

import com.intellij.database.autoconfig.DataSourceDetector;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

public class TomcatDataSourceDetector extends DataSourceDetector {

  @Override
  public void collectDataSources(@NotNull Project project, @NotNull Builder builder) {
    // The word search below relies on indexes, so nothing is collected while they are unavailable.
    if (DumbService.isDumb(project)) {
      return;
    }
    PsiSearchHelper helper = PsiSearchHelper.getInstance(project);
    helper.processElementsWithWord((element, offsetInElement) -> {
      // A word hit can land on any element containing the text, so only tags whose local name is
      // exactly Resource are used.
      if (element instanceof XmlTag && "Resource".equals(((XmlTag) element).getLocalName())) {
        XmlTag resource = (XmlTag)element;
        // Each matching tag commits one data source.
        builder.withName(resource.getAttributeValue("name"))
          .withDriverClass(resource.getAttributeValue("driverClassName"))
          .withUrl(resource.getAttributeValue("url"))
          .withUser(resource.getAttributeValue("username"))
          .withPassword(resource.getAttributeValue("password"))
          .withComment("Tomcat.Resource")
          .withOrigin(resource)
          .commit();
      }
      // Returning true keeps the search going past this hit.
      return true;
    }, GlobalSearchScope.getScopeRestrictedByFileTypes(GlobalSearchScope.allScope(project), StdFileTypes.XML), "Resource", (short) 8, true);

  }
}
