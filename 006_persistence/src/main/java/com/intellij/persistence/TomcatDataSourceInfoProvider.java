/*
 * Finds Resource tags in the project's XML files and turns each into a data source described by
 * its name, driverClassName, url, username and password attributes. The word search feeds matching
 * elements to a processor that keeps only tags whose local name is Resource and whose getInfo
 * result is not null.
 */
package com.intellij.persistence;

import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.TextOccurenceProcessor;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class TomcatDataSourceInfoProvider extends DataSourceInfoProvider {
  public Collection<Pair<PsiElement, DataSourceInfo>> getDataSources(final Project project) {
    final ArrayList<Pair<PsiElement, DataSourceInfo>> result = new ArrayList<Pair<PsiElement, DataSourceInfo>>();
    // While indexes are being rebuilt the word search cannot run, so nothing is reported.
    if (DumbService.isDumb(project)) return Collections.emptyList();
    PsiSearchHelper.SERVICE.getInstance(project).processElementsWithWord(new TextOccurenceProcessor() {
      public boolean execute(PsiElement element, int offsetInElement) {
          // The word search can hand over any element containing the text "Resource", so this
          // check filters out matches that are not tags and tags with other names.
          if (element instanceof XmlTag && "Resource".equals(((XmlTag)element).getLocalName())) {
            final XmlTag tag = (XmlTag)element;
            // Absent attributes come back as null, and getInfo decides whether such a tag still
            // yields a data source.
            DataSourceInfo info = getInfo("tomcat.resource", tag.getAttributeValue("name"), tag.getAttributeValue("driverClassName"),
                                                   tag.getAttributeValue("url"), tag.getAttributeValue("username"),
                                                   tag.getAttributeValue("password"));
            if (info != null) {
              result.add(Pair.<PsiElement, DataSourceInfo>create(tag, info));
            }
          }
        // Returning true keeps the search going over every occurrence.
        return true;
      }
    }, GlobalSearchScope.getScopeRestrictedByFileTypes(GlobalSearchScope.allScope(project), StdFileTypes.XML), "Resource", (short)8, true);

    return result;
  }
}
