package com.intellij.persistence.database;

import com.intellij.openapi.util.Condition;
import com.intellij.persistence.run.ScriptModel;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.sql.psi.SqlLanguage;
import host.HostFixture;
import host.ProjectImpl;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The script model of an SQL file: its statements, and the SQL parameters outside strings and comments. */
class DatabaseSqlHelperTest {
  @Test
  void statementsAndParametersOfAnSqlFile() {
    ProjectImpl project = HostFixture.openProject();
    try {
      PsiFile file = PsiFileFactory.getInstance(project).createFileFromText("a.sql", SqlLanguage.INSTANCE,
        "select ';', '?' from t -- ?;\nwhere a = ? /* :y; */ and b::int = :x;\nselect :x");
      // a new model knows the file's statements at once
      ScriptModel model = DatabaseSqlHelper.getSqlHelper().createScriptModel(file, false);
      assertEquals(2, model.getStatementsCount());
      assertEquals("select :x", model.getStatementText(1, Condition.TRUE));
      assertEquals(Set.of("1", ":x"), model.getParameterNames(0));
      assertEquals(Set.of(":x"), model.getParameterNames(1));
    }
    finally {
      HostFixture.close(project);
    }
  }
}
