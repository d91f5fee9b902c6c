// Stands in for the host platform: written from the plug-in's callers, plain.
package org.intellij.plugins.intelliLang;

import com.intellij.jpa.ql.JpaQlLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import org.intellij.plugins.intelliLang.inject.config.BaseInjection;
import org.intellij.plugins.intelliLang.inject.config.InjectionPlace;
import org.intellij.plugins.intelliLang.inject.java.JavaParameterPatterns;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A project's language injections. The default ones name the Java method parameters that take SQL
 * (JDBC statements and connections, native JPA queries) and JPA QL (JPA queries).
 */
public class Configuration implements ModificationTracker {
  private static final Key<Configuration> KEY = Key.create("IntelliLangConfiguration");

  private final List<BaseInjection> myDefaultInjections;

  private Configuration() {
    List<BaseInjection> injections = new ArrayList<>();
    injections.add(javaInjection("SQL", "java.sql.Statement", "execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch"));
    injections.add(javaInjection("SQL", "java.sql.Connection", "prepareStatement", "prepareCall", "nativeSQL"));
    injections.add(javaInjection("SQL", "javax.persistence.EntityManager", "createNativeQuery"));
    injections.add(javaInjection("SQL", "jakarta.persistence.EntityManager", "createNativeQuery"));
    // the JPA QL language is there whenever its injections are
    injections.add(javaInjection(JpaQlLanguage.INSTANCE.getID(), "javax.persistence.EntityManager", "createQuery"));
    injections.add(javaInjection(JpaQlLanguage.INSTANCE.getID(), "jakarta.persistence.EntityManager", "createQuery"));
    myDefaultInjections = Collections.unmodifiableList(injections);
  }

  /** The first parameter of the methods of the class takes text of the language. */
  private static BaseInjection javaInjection(String languageId, String className, String... methodNames) {
    BaseInjection injection = new BaseInjection("java", languageId);
    String text = "psiParameter().ofMethod(0, psiMethod().withName(" + String.join("|", methodNames) + ").definedInClass(\"" + className + "\"))";
    injection.addPlace(new InjectionPlace(text, JavaParameterPatterns.parameterOfMethod(0, className, methodNames), true));
    return injection;
  }

  public static Configuration getProjectInstance(@NotNull Project project) {
    synchronized (KEY) {
      Configuration configuration = project.getUserData(KEY);
      if (configuration == null) {
        configuration = new Configuration();
        project.putUserData(KEY, configuration);
      }
      return configuration;
    }
  }

  @NotNull
  public List<BaseInjection> getDefaultInjections() {
    return myDefaultInjections;
  }

  /** The injections do not change in this host. */
  @Override
  public long getModificationCount() {
    return 0;
  }
}
