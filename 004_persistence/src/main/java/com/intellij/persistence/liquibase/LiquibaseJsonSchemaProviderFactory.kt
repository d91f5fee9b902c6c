/*
 * Registers one embedded JSON schema, the bundled liquibase-schema.json resource, for YAML
 * Liquibase changelogs. The JSON schema framework asks the factory for providers per project, and
 * the provider's isAvailable then decides per file.
 */
package com.intellij.persistence.liquibase

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.persistence.PersistenceBundle
import com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory
import com.jetbrains.jsonSchema.extension.SchemaType

internal class LiquibaseJsonSchemaProviderFactory : JsonSchemaProviderFactory {
  override fun getProviders(project: Project): List<JsonSchemaFileProvider> = listOf(LiquibaseJsonSchemaProvider())

  private class LiquibaseJsonSchemaProvider : JsonSchemaFileProvider {
    // Both .yaml and .yml count, but the file must also sit under a changelog directory; XML
    // changelogs never match here.
    override fun isAvailable(file: VirtualFile): Boolean = (file.name.endsWith(".yaml") || file.name.endsWith(".yml")) && isUnderDbChangelogDir(file)

    override fun getName(): String = PersistenceBundle.message("liquibase.changelog")

    override fun getSchemaFile(): VirtualFile? = JsonSchemaProviderFactory.getResourceFile(LiquibaseJsonSchemaProvider::class.java, "liquibase-schema.json")

    override fun getSchemaType(): SchemaType = SchemaType.embeddedSchema
  }
}
