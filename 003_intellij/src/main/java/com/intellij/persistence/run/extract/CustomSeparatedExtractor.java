/*
 * Exports data with user-chosen value and line separators, quotes, and line prefix and suffix, all
 * kept in an XsvState. Each setter stores an escaped form and each getter unescapes it, so the
 * state holds a tab separator as a backslash followed by t. The opening quote and line prefix are
 * escaped through escapeStringValue, while the other strings use StringUtil directly. The static
 * copy moves every setting between any two implementations of the interface.
 */
package com.intellij.persistence.run.extract;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.console.ExternalObjectConverter;
import com.intellij.persistence.database.settings.DatabaseSettings;
import com.intellij.persistence.run.TabularDataHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomSeparatedExtractor
  extends SeparatedValuesExtractor<DatabaseSettings.XsvState> implements CustomSeparatedExtractorInterface
{
  public CustomSeparatedExtractor( final ExternalObjectConverter converter )
  {
    this( new DatabaseSettings.XsvState(), converter );
  }

  public CustomSeparatedExtractor( final DatabaseSettings.XsvState state, final ExternalObjectConverter converter )
  {
    super( state, converter );
  }

  public String getOpeningQuote()
  {
    // Unescapes the stored text back to the raw characters that are written out.
    return StringUtil.unescapeStringCharacters( myState.openingQuote );
  }

  public void setOpeningQuote( final String openingQuote )
  {
    myState.openingQuote = escapeStringValue( openingQuote );
  }

  public String getClosingQuote()
  {
    return StringUtil.unescapeStringCharacters( myState.closingQuote );
  }

  public void setClosingQuote( final String closingQuote )
  {
    myState.closingQuote = StringUtil.escapeStringCharacters( closingQuote );
  }

  public String getLineSeparator()
  {
    return StringUtil.unescapeStringCharacters( myState.lineSeparator );
  }

  public void setLineSeparator( final String lineSeparator )
  {
    myState.lineSeparator = StringUtil.escapeStringCharacters( lineSeparator );
  }

  public String getValueSeparator()
  {
    return StringUtil.unescapeStringCharacters( myState.valueSeparator );
  }

  public void setValueSeparator( final String separator )
  {
    myState.valueSeparator = StringUtil.escapeStringCharacters( separator );
  }

  @NotNull
  public String getLinePrefix()
  {
    final String s = StringUtil.unescapeStringCharacters( myState.linePrefix );
    // Relies on the stored prefix being non-null so that unescaping returns a value.
    assert s != null;

    return s;
  }

  public void setLinePrefix( final String linePrefix )
  {
    myState.linePrefix = escapeStringValue( linePrefix );
  }

  @NotNull
  public String getLineSuffix()
  {
    final String s = StringUtil.unescapeStringCharacters( myState.lineSuffix );
    assert s != null;

    return s;
  }

  public void setLineSuffix( final String lineSuffix )
  {
    myState.lineSuffix = StringUtil.escapeStringCharacters( lineSuffix );
  }

  public boolean isAlwaysQuote()
  {
    return myState.alwaysQuote;
  }

  public void setAlwaysQuote( final boolean alwaysQuote )
  {
    myState.alwaysQuote = alwaysQuote;
  }

  @Override
  protected boolean isStringLiteral( @NotNull final String value, @Nullable final TabularDataHandler.Column column )
  {
    // With alwaysQuote set, every value counts as a string literal; otherwise the base class
    // decides for each value and column.
    return myState.alwaysQuote || super.isStringLiteral( value, column );
  }

  @NotNull
  public String getFileExtension()
  {
    return "txt";
  }

  public void copyFrom( final CustomSeparatedExtractorInterface from )
  {
    copy( from, this );
  }

  /**
   * Getters return unescaped text and setters escape it again, so copying never double-escapes.
   * Both flags and all seven strings are transferred.
   */
  public static void copy( final CustomSeparatedExtractorInterface from, final CustomSeparatedExtractorInterface to )
  {
    to.setIncludeRowNumbers( from.isIncludeRowNumbers() );
    to.setIncludeColumnNames( from.isIncludeColumnNames() );
    to.setValueSeparator( from.getValueSeparator() );
    to.setLineSeparator( from.getLineSeparator() );
    to.setOpeningQuote( from.getOpeningQuote() );
    to.setClosingQuote( from.getClosingQuote() );
    to.setAlwaysQuote( from.isAlwaysQuote() );
    to.setLinePrefix( from.getLinePrefix() );
    to.setLineSuffix( from.getLineSuffix() );
  }
}
