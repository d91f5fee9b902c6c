/*
 * Creates PSI elements by placing text as the value of a property in a throwaway object, parsing
 * it as a file of the given type and taking the wanted node back out. Both createStringLiteral and
 * createComma go through createValue, so each relies on the parser producing an object whose first
 * property holds the value.
 */
package com.intellij.persistence.mongodb.json.psi;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Makes MongoDB JSON elements from text, by parsing a small file of the given type.
 */
public class MongoDBJsonElementGenerator {
  private final Project myProject;
  private final FileType myFileType;

  public MongoDBJsonElementGenerator(@NotNull Project project, @NotNull FileType fileType) {
    myProject = project;
    myFileType = fileType;
  }

  /**
   * A double-quoted string of the text, escaped as needed.
   */
  @NotNull
  public MongoDBJsonStringLiteral createStringLiteral(@NotNull String unescapedContent) {
    // Escaping follows Java string rules, so a quote or a line break in the text becomes \" or \n,
    // and the parsed value stays one string token.
    return (MongoDBJsonStringLiteral)createValue("\"" + StringUtil.escapeStringCharacters(unescapedContent) + "\"");
  }

  /**
   * The comma between two items of a list.
   */
  @NotNull
  public PsiElement createComma() {
    // In "[1, 2]" the comma comes right after the first value with no whitespace before it, so it
    // is that value's next sibling.
    final MongoDBJsonArray array = (MongoDBJsonArray)createValue("[1, 2]");
    final PsiElement comma = array.getValueList().get(0).getNextSibling();
    assert comma != null;
    return comma;
  }

  @NotNull
  private MongoDBJsonValue createValue(@NotNull String content) {
    // For content "[1, 2]" the parsed text is {"foo": [1, 2]}; the file name only needs the type's
    // default extension.
    final PsiFile file = PsiFileFactory.getInstance(myProject)
      .createFileFromText("dummy." + myFileType.getDefaultExtension(), myFileType, "{\"foo\": " + content + "}");
    final MongoDBJsonObject object = PsiTreeUtil.getChildOfType(file, MongoDBJsonObject.class);
    assert object != null : content;
    // The wrapped object has exactly one property, so the first one is the property that holds the
    // content.
    final MongoDBJsonValue value = object.getPropertyList().get(0).getValue();
    assert value != null : content;
    return value;
  }
}
