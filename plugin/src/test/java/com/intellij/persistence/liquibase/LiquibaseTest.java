/*
 * Writes Liquibase changelogs, a schema and a properties file into a project opened once for the
 * class. It then drives the host's reference resolution, folding, completion, language injection,
 * icons, JSON schema lookup and the new-changelog action over them. write puts text on disk and
 * returns the PSI file found after a refresh, so every fixture goes through the real file system.
 * resolvedValues follows each ${ placeholder to the property tag it resolves to, while complete
 * and injections wrap an editor or an injection query for one file. Files written by one test stay
 * on disk for later tests, and a second write to the same path overwrites the first.
 */
package com.intellij.persistence.liquibase;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.icons.AllIcons;
import com.intellij.ide.IdeView;
import com.intellij.ide.actions.CreateFileFromTemplateDialog;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.*;
import com.intellij.psi.xml.XmlTag;
import host.ActionManagerImpl;
import host.CodeInsight;
import host.HostFixture;
import host.ProjectImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Liquibase changelogs in a project, as the host's editor support runs the plug-in's Liquibase classes. */
class LiquibaseTest {
  /**
   * Opening of a changelog root in the Liquibase namespace, left unclosed so callers append either
   * more attributes and > or />.
   */
  private static final String HEAD = "<?xml version=\"1.0\"?>\n<databaseChangeLog xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\"";
  /**
   * Master changelog: two defined properties, a placeholder ${undefined.type} with no property, an
   * include of one.xml, an empty failOnError value where completion is tried, and a sql tag in an
   * h2 changeSet.
   */
  private static final String MASTER = HEAD + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
    "    xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog dbchangelog.xsd\">\n" +
    "  <property name=\"table.name\" value=\"person\"/>\n" +
    "  <property name=\"column.type\" value=\"varchar(100)\"/>\n" +
    "  <include file=\"db/changelog/one.xml\"/>\n" +
    "  <changeSet id=\"1\" author=\"me\" dbms=\"h2\" failOnError=\"\">\n" +
    "    <createTable tableName=\"${table.name}\">\n" +
    "      <column name=\"name\" type=\"${column.type}\"/>\n" +
    "      <column name=\"note\" type=\"${undefined.type}\"/>\n" +
    "    </createTable>\n" +
    "    <sql>select 1</sql>\n" +
    "  </changeSet>\n" +
    "</databaseChangeLog>\n";

  private static ProjectImpl project;
  /**
   * master.xml as written in open; several tests read it without writing it again.
   */
  private static PsiFile master;

  @BeforeAll
  static void open() {
    project = HostFixture.openProject();
    master = write("db/changelog/master.xml", MASTER);
    // one.xml exists so the include in master has a file to resolve to.
    write("db/changelog/one.xml", HEAD + "/>");
    // The schema types failOnError as booleanExp, the attribute where the completion test expects
    // false and true.
    write("db/changelog/dbchangelog.xsd", "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" +
                                          "  <xsd:element name=\"changeSet\"><xsd:complexType>\n" +
                                          "    <xsd:attribute name=\"failOnError\" type=\"booleanExp\"/>\n" +
                                          "  </xsd:complexType></xsd:element>\n</xsd:schema>");
  }

  @AfterAll
  static void close() {
    HostFixture.close(project);
  }

  private static PsiFile write(String path, String text) {
    File file = new File(project.getBasePath(), path);
    try {
      // The mkdirs result is ignored: an existing folder is fine, and a folder that cannot be made
      // shows up when writeString throws.
      file.getParentFile().mkdirs();
      Files.writeString(file.toPath(), text);
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
    // The refresh makes the virtual file system see the file just written to disk before
    // PsiManager looks it up.
    VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
    return PsiManager.getInstance(project).findFile(virtualFile);
  }

  /** The value attribute of each property tag a placeholder of the file resolves to ("-" for none), in order. */
  private static List<String> resolvedValues(PsiFile file) {
    List<String> result = new ArrayList<>();
    String text = file.getText();
    // Scans the raw text for every ${ and looks at the first character of the name just past it;
    // restarting the search one past each hit finds ${a}${b}${c} in one attribute one by one.
    for (int i = text.indexOf("${"); i >= 0; i = text.indexOf("${", i + 1)) {
      PsiElement element = file.findElementAt(i + 2);
      while (element.getReferences().length == 0) element = element.getParent();
      for (PsiReference reference : element.getReferences()) {
        // One element such as tableName="${a}${b}" holds several references, so only the one whose
        // range, made absolute by adding the element's start, begins right after this ${ is taken,
        // giving one entry per placeholder.
        if (reference.getRangeInElement().getStartOffset() + element.getTextRange().getStartOffset() != i + 2) continue;
        // A name with no property in scope resolves to nothing and is recorded as -; otherwise the
        // value attribute of the first result's tag is taken.
        ResolveResult[] results = ((LiquibasePlaceholderReference)reference).multiResolve(false);
        result.add(results.length == 0 ? "-" : ((XmlTag)results[0].getElement()).getAttributeValue("value"));
      }
    }
    return result;
  }

  private static List<LookupElement> complete(PsiFile file, int offset) {
    // A real editor is made for completion and released in finally, even when completion throws.
    Editor editor = EditorFactory.getInstance().createEditor(PsiDocumentManager.getInstance(project).getDocument(file), project);
    try {
      editor.getCaretModel().moveToOffset(offset);
      return CodeInsight.complete(file, offset, editor);
    }
    finally {
      EditorFactory.getInstance().releaseEditor(editor);
    }
  }

  private static List<String> injections(PsiFile file) {
    List<String> result = new ArrayList<>();
    for (InjectedLanguageManager.Injection injection : CodeInsight.injections(file)) {
      // Each entry is the injected language's ID and the injected text, for example H2 select 1.
      result.add(injection.language.getID() + " " + injection.file.getText());
    }
    return result;
  }

  @Test
  void placeholdersResolveToTheirPropertiesAndFoldToTheirValues() {
    // ${undefined.type} has no property tag, hence the -.
    assertEquals(List.of("person", "varchar(100)", "-"), resolvedValues(master));
    List<String> folds = new ArrayList<>();
    for (CodeInsight.FoldRegion region : CodeInsight.buildFoldRegions(master, PsiDocumentManager.getInstance(project).getDocument(master))) {
      // Each range is cut from MASTER and gives the bare name, so a region covers the name inside
      // ${ }, not the braces; the unresolved placeholder gets no region.
      folds.add(region.range.substring(MASTER) + " -> " + region.placeholder);
    }
    assertEquals(List.of("table.name -> person", "column.type -> varchar(100)"), folds);

    PsiElement include = master.findElementAt(MASTER.indexOf("one.xml"));
    PsiReference[] references = include.getParent().getReferences();
    // The last reference of the include attribute's value resolves to the one.xml file written in
    // open.
    assertEquals("one.xml", ((PsiFile)references[references.length - 1].resolve()).getName());
  }

  @Test
  void completionOffersPropertyNamesBooleansAndLiquibasePropertiesKeys() {
    // Plus 2 puts the caret just past ${, where the property names of master are offered, sorted
    // by name rather than in file order.
    assertEquals(List.of("column.type", "table.name"), strings(complete(master, MASTER.indexOf("${column") + 2)));
    // Plus 13 is the length of failOnError=" so the caret lands inside the empty value.
    assertEquals(List.of("false", "true"), strings(complete(master, MASTER.indexOf("failOnError=\"") + 13)));

    // The file ends in the partial key changeLo, so completion at its end offers changeLogFile
    // among its items.
    PsiFile properties = write("liquibase.properties", "url=jdbc:h2:mem:x\nchangeLo");
    LookupElement key = complete(properties, properties.getTextLength()).stream()
      .filter(e -> e.getLookupString().equals("changeLogFile")).findFirst().orElseThrow();
    LookupElementPresentation presentation = new LookupElementPresentation();
    key.renderElement(presentation);
    assertEquals("String", presentation.getTypeText());
    assertEquals(" (The changelog file to run)", presentation.getTailText());
  }

  private static List<String> strings(List<LookupElement> items) {
    return items.stream().map(LookupElement::getLookupString).toList();
  }

  @Test
  void sqlTagsAreInjectedInTheDialectTheChangeSetNames() {
    // master's sql tag sits in a changeSet with dbms h2, so its text is injected as H2.
    assertEquals(List.of("H2 select 1"), injections(master));
    String ns = "xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\"";
    PsiFile file = write("db/changelog/dialects.xml", "<databaseChangeLog " + ns + ">\n" +
      "  <changeSet id=\"1\" author=\"a\" dbms=\"postgresql\"><sql>select 2</sql></changeSet>\n" +
      "  <changeSet id=\"2\" author=\"a\"><sql dbms=\"h2\">select 3</sql></changeSet>\n" +
      "  <changeSet id=\"3\" author=\"a\" dbms=\"mysql\"><preConditions><sqlCheck expectedResult=\"0\">select 4</sqlCheck></preConditions></changeSet>\n" +
      "  <changeSet id=\"4\" author=\"a\" dbms=\"mssql\"><createView viewName=\"v\">select 5</createView></changeSet>\n" +
      "  <sql>select 6</sql>\n" +
      "  <changeSet xmlns=\"urn:other\" dbms=\"h2\"><sql>select 7</sql></changeSet>\n" +
      "</databaseChangeLog>");
    // select 2 gets its changeSet's postgresql; select 3 gets GenericSQL although its own sql tag
    // names h2; sqlCheck and createView bodies are injected from their changeSet's dbms; select 6
    // outside any changeSet and select 7 in another namespace get no injection.
    assertEquals(List.of("PostgreSQL select 2", "GenericSQL select 3", "MySQL select 4", "TSQL select 5"), injections(file));
  }

  @Test
  void changelogsUnderDbChangelogGetTheIcon() {
    // The same master content outside db/changelog, or a non-changelog root inside it, does not
    // get the Liquibase icon.
    assertSame(AllIcons.Providers.Liquibase, master.getIcon(0));
    assertNotSame(AllIcons.Providers.Liquibase, write("other/master.xml", MASTER).getIcon(0));
    assertNotSame(AllIcons.Providers.Liquibase, write("db/changelog/plain.xml", "<beans/>").getIcon(0));
  }

  @Test
  void yamlChangelogsUnderDbChangelogGetTheLiquibaseSchema() throws IOException {
    // A YAML changelog under db/changelog gets a schema whose text mentions databaseChangeLog,
    // while one elsewhere and the XML master get none.
    VirtualFile schema = CodeInsight.jsonSchemaFor(project, write("db/changelog/two.yaml", "databaseChangeLog:\n").getVirtualFile());
    assertTrue(new String(schema.contentsToByteArray()).contains("databaseChangeLog"));
    assertNull(CodeInsight.jsonSchemaFor(project, write("other/two.yaml", "databaseChangeLog:\n").getVirtualFile()));
    assertNull(CodeInsight.jsonSchemaFor(project, master.getVirtualFile()));
  }

  @Test
  void propertiesAreLookedUpInChangelogsOfTheFolderAndItsParents() {
    // Lookups climb folders: a comes from root.xml one level up, b from a sibling in v1, c sits in
    // v2 beside rather than above and is not found, d's file has a notes root and is skipped, f is
    // in the file itself.
    write("x/db/changelog/root.xml", HEAD + "><property name=\"a\" value=\"from parent\"/></databaseChangeLog>");
    write("x/db/changelog/v1/sibling.xml", HEAD + "><property name=\"b\" value=\"from sibling\"/></databaseChangeLog>");
    write("x/db/changelog/v2/beside.xml", HEAD + "><property name=\"c\" value=\"from beside\"/></databaseChangeLog>");
    write("x/db/changelog/notes.xml", "<notes><property name=\"d\" value=\"no changelog\"/></notes>");
    PsiFile file = write("x/db/changelog/v1/change.xml", HEAD + "><property name=\"f\" value=\"own\"/>\n" +
      "<changeSet id=\"1\" author=\"a\"><createTable tableName=\"${a}${b}${c}${d}${f}\"/></changeSet></databaseChangeLog>");
    assertEquals(List.of("from parent", "from sibling", "-", "-", "own"), resolvedValues(file));
  }

  @Test
  void newChangelogIsOfferedUnderDbChangelogAndCreatesOneFromTheTemplate() {
    AnAction action = ActionManager.getInstance().getAction("Liquibase.NewChangelog");
    // With the folder other selected, update reports the action unavailable.
    assertFalse(ActionManagerImpl.update(action, action.getTemplatePresentation().clone(), context("other"), "MainMenu"));

    List<String> kinds = new ArrayList<>();
    // A stub replaces the create-file dialog: it records the template names offered and answers
    // with a file name and the XML template; the previous answer is restored in finally.
    CreateFileFromTemplateDialog.TestAnswer old = CreateFileFromTemplateDialog.setTestAnswer(templates -> {
      kinds.addAll(templates);
      return new String[]{"db.changelog-2", "Liquibase Changelog.xml"};
    });
    try {
      assertTrue(ActionManagerImpl.perform(action, action.getTemplatePresentation().clone(), context("db/changelog"), "MainMenu", null));
    }
    finally {
      CreateFileFromTemplateDialog.setTestAnswer(old);
    }
    assertEquals(List.of("Liquibase Changelog.xml", "Liquibase Changelog.yaml"), kinds);
    // The stub's name plus the template's extension gives db.changelog-2.xml in the selected
    // folder.
    VirtualFile created = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(new File(project.getBasePath(), "db/changelog/db.changelog-2.xml"));
    PsiFile file = PsiManager.getInstance(project).findFile(created);
    assertEquals("databaseChangeLog", ((com.intellij.psi.xml.XmlFile)file).getRootTag().getName());
  }

  /** What the host's project view gives actions with a folder selected. */
  private static DataContext context(String folder) {
    File directory = new File(project.getBasePath(), folder);
    directory.mkdirs();
    PsiDirectory psiDirectory = PsiManager.getInstance(project).findDirectory(LocalFileSystem.getInstance().refreshAndFindFileByIoFile(directory));
    IdeView view = new IdeView() {
      @Override
      public PsiDirectory[] getDirectories() {
        return new PsiDirectory[]{psiDirectory};
      }

      @Override
      public PsiDirectory getOrChooseDirectory() {
        return psiDirectory;
      }
    };
    // Answers only the project and IDE view keys; every other data key gets null.
    return dataId -> CommonDataKeys.PROJECT.is(dataId) ? project : LangDataKeys.IDE_VIEW.is(dataId) ? view : null;
  }
}
