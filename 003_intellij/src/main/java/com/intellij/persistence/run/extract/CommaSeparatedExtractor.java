/*
 * Exports data as comma-separated values on top of the shared separated-values extractor. It
 * supplies the comma separator and the csv extension, and can append optional text after each
 * comma.
 */
package com.intellij.persistence.run.extract;

import com.intellij.persistence.database.console.ExternalObjectConverter;
import com.intellij.persistence.database.settings.DatabaseSettings;

import org.jetbrains.annotations.NotNull;

public class CommaSeparatedExtractor
  extends SeparatedValuesExtractor<DatabaseSettings.StdState>
{
  /**
   * Null gives a bare comma; for example, " " makes the separator ", ".
   */
  private String mySpaceAfterComma;

  public CommaSeparatedExtractor( final ExternalObjectConverter converter )
  {
    // Without given settings a fresh default state is used.
    this( new DatabaseSettings.StdState(), converter );
  }

  public CommaSeparatedExtractor( final DatabaseSettings.StdState state, final ExternalObjectConverter converter )
  {
    super( state, converter );
  }

  public String getValueSeparator()
  {
    if ( mySpaceAfterComma != null )
    {
      return "," + mySpaceAfterComma;
    }

    return ",";
  }

  @NotNull
  public String getFileExtension()
  {
    return "csv";
  }

  public void setSpaceAfterComma( final String spaceAfterComma )
  {
    mySpaceAfterComma = spaceAfterComma;
  }
}
