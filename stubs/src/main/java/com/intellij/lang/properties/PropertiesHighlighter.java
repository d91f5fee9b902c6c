// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang.properties;

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import org.jetbrains.annotations.NotNull;

/** The colours of the parts of a properties file. */
public class PropertiesHighlighter {
  /**
   * Unlike the platform's PropertiesHighlighter, which is a syntax highlighter, this class maps no
   * token types to these keys; it only holds them.
   */
  public enum PropertiesComponent {
    PROPERTY_KEY(TextAttributesKey.createTextAttributesKey("PROPERTIES.KEY", DefaultLanguageHighlighterColors.KEYWORD)),
    PROPERTY_VALUE(TextAttributesKey.createTextAttributesKey("PROPERTIES.VALUE", DefaultLanguageHighlighterColors.STRING)),
    PROPERTY_COMMENT(TextAttributesKey.createTextAttributesKey("PROPERTIES.LINE_COMMENT", DefaultLanguageHighlighterColors.LINE_COMMENT)),
    PROPERTY_KEY_VALUE_SEPARATOR(TextAttributesKey.createTextAttributesKey("PROPERTIES.KEY_VALUE_SEPARATOR", DefaultLanguageHighlighterColors.OPERATION_SIGN));

    private final TextAttributesKey myTextAttributesKey;

    PropertiesComponent(TextAttributesKey textAttributesKey) {
      myTextAttributesKey = textAttributesKey;
    }

    @NotNull
    public TextAttributesKey getTextAttributesKey() {
      return myTextAttributesKey;
    }
  }
}
