/*
 * Draws completion items for Liquibase properties from the `LiquibaseProperty` stored under
 * `LIQUIBASE_CONFIG_KEY`. The key becomes the item text and the type becomes the type text. An
 * optional default value is coloured like a properties value, and an optional description is
 * greyed.
 */
package com.intellij.persistence.liquibase

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.codeInsight.lookup.LookupElementRenderer
import com.intellij.lang.properties.PropertiesHighlighter
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.util.Key
import com.intellij.ui.IconManager
import com.intellij.ui.PlatformIcons

internal object LiquibasePropertyRenderer : LookupElementRenderer<LookupElement>() {
  val LIQUIBASE_CONFIG_KEY = Key.create<LiquibaseProperty>("LIQUIBASE_CONFIG_KEY")

  override fun renderElement(element: LookupElement, presentation: LookupElementPresentation) {
    // An item without this user data throws, so the renderer only suits items built by the
    // contributor.
    val item = element.getUserData(LIQUIBASE_CONFIG_KEY)!!
    presentation.icon = IconManager.getInstance().getPlatformIcon(PlatformIcons.Property)
    presentation.typeText = item.type
    presentation.itemText = element.lookupString
    if (item.defaultValue != null) {
      val attrs = EditorColorsManager.getInstance().globalScheme.getAttributes(PropertiesHighlighter.PropertiesComponent.PROPERTY_VALUE.textAttributesKey)
      // For example, a default of `false` produces the tail `=false` in the scheme's
      // property-value colour.
      presentation.setTailText("=${item.defaultValue}", attrs.foregroundColor)
    }
    if (item.description != null) {
      // This is appended after any default and greyed, for example `=false (description)`.
      presentation.appendTailText(" (${item.description})", true)
    }
  }
}
