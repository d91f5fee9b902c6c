/*
 * Runs the SQL source-to-sink taint inspection through the host's code insight on Java text built
 * in memory, and checks which query arguments it reports. One project is opened before all tests
 * and closed after them. inspect builds a file from text, with the file type chosen by its name,
 * and hands it to the inspection. The first test takes the inspection the host registers for the
 * file. The second builds a fresh inspection, changes one option at a time through reported, and
 * compares the reported argument texts against a fixed sample class.
 */
package com.intellij.persistence.intelliLang.analysis.inspections.taint;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import host.CodeInsight;
import host.HostFixture;
import host.ProjectImpl;
import org.jdom.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

/** The SQL injection taint inspection as the host runs it on a Java file, with each of its options. */
class SqlSourceToSinkFlowInspectionTest {
  /**
   * Shared by every test in the class and set by open, so inspect and the tests depend on open
   * having run first.
   */
  private static ProjectImpl project;

  @BeforeAll
  static void open() {
    project = HostFixture.openProject();
  }

  @AfterAll
  static void close() {
    HostFixture.close(project);
  }

  private static List<ProblemDescriptor> inspect(LocalInspectionTool inspection, String fileName, String text) {
    // The file type comes from the name, so the extension decides which language parses the text;
    // a .java name gives Java PSI for the inspection to walk.
    PsiFile file = PsiFileFactory.getInstance(project).createFileFromText(fileName, FileTypeManager.getInstance().getFileTypeByFileName(fileName), text);
    return CodeInsight.inspect(inspection, file);
  }

  @Test
  void reportsAParameterConcatenatedIntoAQueryAndNotALiteral() {
    // the registered inspection, as the editor runs it on Java files
    PsiFile file = PsiFileFactory.getInstance(project).createFileFromText("Dao.java", FileTypeManager.getInstance().getFileTypeByFileName("Dao.java"),
      "import java.sql.*;\n" +
      "class Dao {\n" +
      "  ResultSet find(Statement s, String name) throws SQLException {\n" +
      "    return s.executeQuery(\"select * from person where name = '\" + name + \"'\");\n" +
      "  }\n" +
      "  ResultSet all(Connection c) throws SQLException {\n" +
      "    return c.createStatement().executeQuery(\"select * from person\");\n" +
      "  }\n" +
      "}\n");
    // Takes the instance the host registered, not a new one, so it runs with the settings it was
    // registered with; orElseThrow fails the test if no registered inspection is of this class.
    LocalInspectionTool registered = CodeInsight.inspectionsFor(file).stream()
      .filter(t -> t instanceof SqlSourceToSinkFlowInspection).findFirst().orElseThrow();
    List<ProblemDescriptor> problems = CodeInsight.inspect(registered, file);
    // Only the concatenation in find is reported; all passes a plain literal to executeQuery.
    assertEquals(1, problems.size());
    assertEquals("\"select * from person where name = '\" + name + \"'\"", problems.get(0).getPsiElement().getText());
    assertEquals("Unsafe string is used as an SQL query", problems.get(0).getDescriptionTemplate());
    // The one problem carries exactly one quick fix.
    assertEquals(1, problems.get(0).getFixes().length);

    // a JPA QL query method is a sink too
    List<ProblemDescriptor> jpql = inspect(new SqlSourceToSinkFlowInspection(), "Repo.java",
      "package javax.persistence;\n" +
      "interface EntityManager { Object createQuery(String query); }\n" +
      "class Repo {\n" +
      "  Object find(EntityManager em, String name) { return em.createQuery(\"select p from P p where p.name = \" + name); }\n" +
      "}\n");
    assertEquals(List.of("\"select p from P p where p.name = \" + name"), jpql.stream().map(p -> p.getPsiElement().getText()).toList());
  }

  /**
   * Sample class with one query method per option: a uses a private method's parameter, b a
   * private field set through set, c an object of class Id, d a parameter annotated Untainted, e a
   * value passed through quote, and f a parameter copied through thirteen locals before reaching
   * the query.
   */
  private static final String OPTIONS = "import java.sql.*;\n" +
    "@interface Untainted {}\n" +
    "class Id {}\n" +
    "class Dao {\n" +
    "  private String field;\n" +
    "  void set(String v) { field = v; }\n" +
    "  static String quote(String v) { return v; }\n" +
    "  private Object a(Statement s, String p) throws SQLException { return s.executeQuery(\"a\" + p); }\n" +
    "  Object b(Statement s) throws SQLException { return s.executeQuery(\"b\" + field); }\n" +
    "  Object c(Statement s, Id id) throws SQLException { return s.executeQuery(\"c\" + id); }\n" +
    "  Object d(Statement s, @Untainted String p) throws SQLException { return s.executeQuery(\"d\" + p); }\n" +
    "  Object e(Statement s, String p) throws SQLException { return s.executeQuery(\"e\" + quote(p)); }\n" +
    "  Object f(Statement s, String p) throws SQLException {\n" +
    "    String s0 = p; String s1 = s0; String s2 = s1; String s3 = s2; String s4 = s3; String s5 = s4; String s6 = s5;\n" +
    "    String s7 = s6; String s8 = s7; String s9 = s8; String s10 = s9; String s11 = s10; String s12 = s11;\n" +
    "    return s.executeQuery(s12);\n" +
    "  }\n" +
    "}\n";

  /** The reported arguments (with WEAK for a too complex one) under the settings. */
  private static List<String> reported(Consumer<SqlSourceToSinkFlowInspection> settings) {
    SqlSourceToSinkFlowInspection inspection = new SqlSourceToSinkFlowInspection();
    settings.accept(inspection);
    List<String> result = new ArrayList<>();
    for (ProblemDescriptor problem : inspect(inspection, "Dao.java", OPTIONS)) {
      // Any highlight type whose name starts with WEAK gets that prefix, which tells a finding the
      // inspection rates as too complex apart from a plain one.
      result.add((problem.getHighlightType().name().startsWith("WEAK") ? "WEAK " : "") + problem.getPsiElement().getText());
    }
    return result;
  }

  @Test
  void eachOptionChangesWhatIsReported() {
    // With the defaults only c and e are reported; a's private-method parameter, b's private
    // field, d's annotated parameter and f's long chain of copies are not.
    assertEquals(List.of("\"c\" + id", "\"e\" + quote(p)"), reported(i -> {
    }));
    // Turning this off makes the parameter of the private method a count, so a joins the list
    // ahead of c.
    assertEquals(List.of("\"a\" + p", "\"c\" + id", "\"e\" + quote(p)"), reported(i -> i.parameterOfPrivateMethodIsUntainted = false));
    // With private fields no longer assumed untainted, b's field, which set assigns from any
    // caller, is reported.
    assertEquals(List.of("\"b\" + field", "\"c\" + id", "\"e\" + quote(p)"), reported(i -> i.privateOrFinalFieldSafe = false));
    // The thirteen-step chain in f is now reported on s12 with a WEAK highlight instead of being
    // passed over.
    assertEquals(List.of("\"c\" + id", "\"e\" + quote(p)", "WEAK s12"), reported(i -> i.warnIfComplex = true));
    // Adding Id to the skipped classes stops c being reported, since its only input is of that
    // class.
    assertEquals(List.of("\"e\" + quote(p)"), reported(i -> i.skipClasses.add("Id")));
    // With no untainted annotations left, the @Untainted parameter of d counts like any other.
    assertEquals(List.of("\"c\" + id", "\"d\" + p", "\"e\" + quote(p)"), reported(i -> i.untaintedAnnotations.clear()));
    // The settings element carries a method matcher for the class and method pair Dao,quote; once
    // readSettings loads it, e is no longer reported and only c remains.
    assertEquals(List.of("\"c\" + id"), reported(i -> {
      Element settings = new Element("inspection");
      settings.addContent(new Element("option").setAttribute("name", "METHOD_MATCHER_CONFIG").setAttribute("value", "Dao,quote"));
      i.readSettings(settings);
    }));
  }
}
