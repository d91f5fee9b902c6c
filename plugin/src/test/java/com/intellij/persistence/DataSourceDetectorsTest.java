/*
 * Tests the two data source detectors. Each case writes one file into a fresh temporary folder,
 * opens that folder as a project through the host fixture and flattens every detected source into
 * one line of text. The assertions then compare those lines as a whole. describe closes the
 * project in its finally block, so a provider that throws still releases it. The properties case
 * checks keys read under their aliases, and the Tomcat case checks which tags count as a Resource
 * and how their attributes are read.
 */
package com.intellij.persistence;

import com.intellij.openapi.util.Pair;
import com.intellij.persistence.DataSourceInfoProvider.DataSourceInfo;
import com.intellij.psi.PsiElement;
import host.HostFixture;
import host.ProjectImpl;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The rules of the two registered detectors: the keys that a properties file may use, the forms of Tomcat's Resource tag. */
class DataSourceDetectorsTest {
  /**
   * Returns one string per pair that getDataSources yields, in the provider's order. Each string
   * holds the name, then the driver, URL, user name and password variant lists in their toString
   * form, then "in" and the name of the file that holds the element. An attribute that is absent
   * prints as an empty list "[]", as in "prefixed [] [jdbc:h2:mem:p] [] [secret] in context.xml".
   */
  private static List<String> describe(DataSourceInfoProvider provider, String fileName, String text) throws Exception {
    Path folder = Files.createTempDirectory("detect");
    Files.writeString(folder.resolve(fileName), text);
    ProjectImpl project = HostFixture.openProject(folder.toFile());
    try {
      List<String> result = new ArrayList<>();
      for (Pair<PsiElement, DataSourceInfo> pair : provider.getDataSources(project)) {
        DataSourceInfo info = pair.second;
        result.add(info.getName() + " " + info.getDriverVariants() + " " + info.getUrlVariants() + " " + info.getUserNameVariants() + " " +
                   info.getPasswordVariants() + " in " + pair.first.getContainingFile().getName());
      }
      return result;
    }
    finally {
      HostFixture.close(project);
    }
  }

  @Test
  void propertiesKeysAreReadUnderEachAlias() throws Exception {
    // every setting under an alias other than the first of its list; two aliases of the URL give two variants, in the list's order
    assertEquals(List.of("hibernate [org.h2.Driver] [jdbc:h2:mem:second, jdbc:h2:mem:jpa] [sa] [pw] in hibernate.properties"),
                 describe(new JdbcPropertiesDataSourceDetector(), "hibernate.properties",
                          "hibernate.connection.driver_class=org.h2.Driver\n" +
                          "javax.persistence.jdbc.url=jdbc:h2:mem:jpa\n" +
                          "connection.url=jdbc:h2:mem:second\n" +
                          "username=sa\n" +
                          "javax.persistence.jdbc.password=pw\n"));
  }

  @Test
  void tomcatResourceTagsInTheirForms() throws Exception {
    // The commented-out Resource, the Resources and ResourceLink tags, and the Resource that has
    // no url attribute all yield nothing. The two that remain come back in document order: one
    // uses single-quoted attributes split over two lines, the other uses a namespace prefix.
    assertEquals(List.of("single [org.h2.Driver] [jdbc:h2:mem:s] [u1] [] in context.xml",
                         "prefixed [] [jdbc:h2:mem:p] [] [secret] in context.xml"),
                 describe(new TomcatDataSourceDetector(), "context.xml",
                          "<Context>\n" +
                          "  <!-- <Resource name=\"commented\" url=\"jdbc:h2:mem:c\"/> -->\n" +
                          "  <Resources cachingAllowed=\"true\" url=\"jdbc:h2:mem:r\"/>\n" +
                          "  <ResourceLink name=\"link\" global=\"jdbc/x\" url=\"jdbc:h2:mem:l\"/>\n" +
                          "  <Resource name='single' url='jdbc:h2:mem:s' username='u1'\n" +
                          "            driverClassName=\"org.h2.Driver\"/>\n" +
                          "  <t:Resource xmlns:t=\"urn:tomcat\" name=\"prefixed\" url=\"jdbc:h2:mem:p\" password=\"secret\"/>\n" +
                          "  <Resource name=\"nourl\" username=\"x\" driverClassName=\"org.h2.Driver\"/>\n" +
                          "</Context>\n"));
  }
}
