/*
 * Injects an SQL language into the text of Liquibase XML tags. It handles `sql`, `createView` and
 * `createProcedure` tags directly inside a `changeSet`, and `sqlCheck` tags inside a
 * `preConditions` that sits inside a `changeSet`. The `changeSet` must be in the Liquibase
 * namespace, over either http or https. The dialect comes from the `changeSet`'s `dbms` attribute
 * and falls back to generic SQL.
 */
package com.intellij.persistence.liquibase

import com.intellij.lang.Language
import com.intellij.psi.ElementManipulators
import com.intellij.psi.InjectedLanguagePlaces
import com.intellij.psi.LanguageInjector
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.xml.XmlTag
import com.intellij.psi.xml.XmlText
import com.intellij.sql.psi.SqlLanguage

class LiquibaseSqlChangeLogInjector : LanguageInjector {

  private val LIQUIBASE_NS: String = "http://www.liquibase.org/xml/ns/dbchangelog"
  private val LIQUIBASE_NS_HTTPS: String = "https://www.liquibase.org/xml/ns/dbchangelog"
  /**
   * These local names are matched on the text's immediate parent tag; only the enclosing changeSet
   * has its namespace checked.
   */
  private val CHANGE_SET_SQL_TAGS = listOf("sql", "createView", "createProcedure")

  override fun getLanguagesToInject(host: PsiLanguageInjectionHost, registrar: InjectedLanguagePlaces) {
    if (host !is XmlText) return
    val sqlParent = host.parentTag ?: return

    if (sqlParent.localName !in CHANGE_SET_SQL_TAGS && !isSqlCheck(sqlParent)) return
    // A sqlCheck sits two levels below the changeSet (changeSet > preConditions > sqlCheck), so
    // its lookup skips preConditions; the other tags take their direct parent.
    val changeSetParent = (if (isSqlCheck(sqlParent)) getSqlCheckParent(sqlParent) else sqlParent.parentTag) ?: return
    if (changeSetParent.localName != "changeSet" ||
        (changeSetParent.namespace != LIQUIBASE_NS && changeSetParent.namespace != LIQUIBASE_NS_HTTPS)) return
    // The whole attribute value is matched, so a list such as "mysql,h2" hits no dialect branch
    // and gets GenericSQL, as does a missing attribute.
    val dbms = changeSetParent.attributes.find { it.localName == "dbms" }?.value
    val language = getLanguage(dbms)
    // The manipulator's range covers the host's value text, so the entire text content becomes one
    // injected fragment with no prefix or suffix.
    val valueRange = ElementManipulators.getManipulator(host).getRangeInElement(host)
    registrar.addPlace(language, valueRange, null, null)
  }

  /**
   * Find parent changeSet tag from current sqlCheck tag
   */
  private fun getSqlCheckParent(sqlTag: XmlTag): XmlTag? {
    val preconditionsTag = sqlTag.parentTag ?: return null
    return if (preconditionsTag.localName == "preConditions")
      preconditionsTag.parentTag
    else
      null
  }

  private fun isSqlCheck(sqlTag: XmlTag) = "sqlCheck" == sqlTag.localName

  /**
   * Keys are matched exactly, and "mssql" maps to TSQL. If the looked-up ID is not registered,
   * findLanguageByID yields null and the base SqlLanguage is used.
   */
  private fun getLanguage(dbms: String?): Language =
      when (dbms) {
        "postgresql" -> Language.findLanguageByID("PostgreSQL")
        "hsqldb" -> Language.findLanguageByID("HSQLDB")
        "oracle" -> Language.findLanguageByID("Oracle")
        "sqlite" -> Language.findLanguageByID("SQLite")
        "h2" -> Language.findLanguageByID("H2")
        "db2" -> Language.findLanguageByID("DB2")
        "derby" -> Language.findLanguageByID("Derby")
        "mssql" -> Language.findLanguageByID("TSQL")
        "mysql" -> Language.findLanguageByID("MySQL")
        "mariadb" -> Language.findLanguageByID("MariaDB")
        else -> Language.findLanguageByID("GenericSQL")
      } ?: SqlLanguage.INSTANCE
}
