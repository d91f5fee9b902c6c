package com.intellij.persistence.mongodb.json.highlighting

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey

/**
 * The colour of property keys.
 */
val MONGODB_JSON_PROPERTY_KEY: TextAttributesKey = TextAttributesKey.createTextAttributesKey("MONGODB_JSON_PROPERTY_KEY", DefaultLanguageHighlighterColors.INSTANCE_FIELD)
