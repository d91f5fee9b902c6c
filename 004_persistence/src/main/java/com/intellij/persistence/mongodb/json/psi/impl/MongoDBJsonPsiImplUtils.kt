/*
 * Static helpers behind the MongoDB JSON tree elements, covering property names and values,
 * presentations, decoded literal values and property deletion. Names and string values are read
 * from the element text with the quotes stripped and the escapes unescaped. getTextFragments
 * splits a string literal's text into plain runs and escape sequences, each with its range, and
 * stores the list in the element's user data under STRING_FRAGMENTS. delete passes the property's
 * AST node to removeCommaSeparatedFromList, which also removes a separating comma and whitespace.
 */
package com.intellij.persistence.mongodb.json.psi.impl

import com.intellij.icons.AllIcons
import com.intellij.json.JsonBundle
import com.intellij.json.psi.JsonPsiUtil
import com.intellij.lang.ASTNode
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.persistence.mongodb.json.MongoDBJsonElementTypes
import com.intellij.persistence.mongodb.json.MongoDBJsonLanguage
import com.intellij.persistence.mongodb.json.getLanguageOrDefaultJson
import com.intellij.persistence.mongodb.json.STRING_LITERALS
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonArray
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonBooleanLiteral
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonLiteral
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonNumberLiteral
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonObject
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonProperty
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonReferenceExpression
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonStringLiteral
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonValue
import com.intellij.psi.TokenType
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.PlatformIcons
import java.util.Collections
import javax.swing.Icon

object MongoDBJsonPsiImplUtils {
  @JvmStatic
  fun getName(property: MongoDBJsonProperty): String? {
    // The quotes are stripped first, and then escapes such as \t are turned into the real
    // characters.
    return StringUtil.unescapeStringCharacters(JsonPsiUtil.stripQuotes(property.nameElement.text))
  }

  @JvmStatic
  fun getNameElement(property: MongoDBJsonProperty): MongoDBJsonValue {
    val firstChild = property.firstChild
    // The first child must be the name, which is either a literal or a reference expression.
    assert(firstChild is MongoDBJsonLiteral || firstChild is MongoDBJsonReferenceExpression)
    return firstChild as MongoDBJsonValue
  }

  @JvmStatic
  fun getValue(property: MongoDBJsonProperty): MongoDBJsonValue? {
    // Returns null when no value-typed sibling follows the name.
    return PsiTreeUtil.getNextSiblingOfType(getNameElement(property), MongoDBJsonValue::class.java)
  }

  @JvmStatic
  fun isQuotedString(literal: MongoDBJsonLiteral): Boolean {
    return literal.node.findChildByType(STRING_LITERALS) != null
  }

  @JvmStatic
  fun getPresentation(property: MongoDBJsonProperty): ItemPresentation? {
    return object : ItemPresentation {
      override fun getPresentableText(): String? {
        return property.name
      }

      override fun getLocationString(): String? {
        val value = property.value
        // Only literal values give a location string, and that string is their source text.
        return if (value is MongoDBJsonLiteral) value.text else null
      }

      override fun getIcon(unused: Boolean): Icon? {
        if (property.value is MongoDBJsonArray) {
          return AllIcons.Json.Array
        }
        return if (property.value is MongoDBJsonObject) {
          AllIcons.Json.Object
        }
        else PlatformIcons.PROPERTY_ICON
      }
    }
  }

  @JvmStatic
  fun getPresentation(jsonArray: MongoDBJsonArray): ItemPresentation? {
    return object : ItemPresentation {
      override fun getPresentableText(): String {
        return JsonBundle.message("json.array")
      }

      override fun getIcon(unused: Boolean): Icon {
        return AllIcons.Json.Array
      }
    }
  }

  @JvmStatic
  fun getPresentation(jsonObject: MongoDBJsonObject): ItemPresentation? {
    return object : ItemPresentation {
      override fun getPresentableText(): String {
        return JsonBundle.message("json.object")
      }

      override fun getIcon(unused: Boolean): Icon {
        return AllIcons.Json.Object
      }
    }
  }

  // Splits the literal text into plain runs and escape sequences; the result is cached on the element.
  @JvmStatic
  fun getTextFragments(literal: MongoDBJsonStringLiteral): List<Pair<TextRange, String>>? {
    // Returns the list stored by an earlier call on this element.
    val existing = literal.getUserData(STRING_FRAGMENTS)
    if (existing != null) return existing

    val result = ArrayList<Pair<TextRange, String>>()
    val text = literal.text
    val length = text.length
    // Index 0 is the opening quote. For "a\nb", which has length 6, the fragments are (1,2) a,
    // then (2,4) a newline, then (4,5) b.
    var unescapedSequenceStart = 1
    var pos = 1
    while (pos < length) {
      if (text[pos] != '\\') {
        pos++
        continue
      }
      if (unescapedSequenceStart != pos) {
        result.add(Pair.create(TextRange(unescapedSequenceStart, pos), text.substring(unescapedSequenceStart, pos)))
      }
      // A backslash as the last character becomes a one-character fragment holding a backslash.
      if (pos == length - 1) {
        result.add(Pair.create(TextRange(pos, pos + 1), "\\"))
        break
      }
      val next = text[pos + 1]
      if (next == '\"' || next == '\\' || next == '/' || next == 'b' || next == 'f' || next == 'n' || next == 'r' || next == 't') {
        // The character that follows the escape letter in the table is the decoded value.
        val idx = ourEscapesTable.indexOf(next)
        result.add(Pair.create(TextRange(pos, pos + 2), ourEscapesTable.substring(idx + 1, idx + 2)))
        pos += 2
      }
      else if (next == 'u') {
        var i = pos + 2
        while (i < pos + 6 && i != length && StringUtil.isHexDigit(text[i])) {
          i++
        }
        result.add(Pair.create(TextRange(pos, i), text.substring(pos, i)))
        pos = i
      }
      else if (next == 'x') {
        // Hex digits after \x are read only in the MongoDB JSON language; elsewhere the fragment
        // is just the backslash and the x.
        if (getLanguageOrDefaultJson(literal) is MongoDBJsonLanguage) {
          var i = pos + 2
          while (i < pos + 4 && i != length && StringUtil.isHexDigit(text[i])) {
            i++
          }
          result.add(Pair.create(TextRange(pos, i), text.substring(pos, i)))
          pos = i
        }
        else {
          result.add(Pair.create(TextRange(pos, pos + 2), text.substring(pos, pos + 2)))
          pos += 2
        }
      }
      else {
        result.add(Pair.create(TextRange(pos, pos + 2), text.substring(pos, pos + 2)))
        pos += 2
      }
      unescapedSequenceStart = pos
    }
    // The last character is dropped as a closing quote only when it equals the first, so an
    // unterminated literal keeps its final run.
    val contentEnd = if (text[0] == text[length - 1]) length - 1 else length
    if (unescapedSequenceStart < contentEnd) {
      result.add(Pair.create(TextRange(unescapedSequenceStart, contentEnd), text.substring(unescapedSequenceStart, contentEnd)))
    }
    val unmodifiable = Collections.unmodifiableList(result)
    literal.putUserData(STRING_FRAGMENTS, unmodifiable)
    return unmodifiable
  }

  @JvmStatic
  fun delete(property: MongoDBJsonProperty) {
    val myNode = property.node
    val parent = myNode.treeParent
    removeCommaSeparatedFromList(myNode, parent)
  }

  @JvmStatic
  fun getValue(literal: MongoDBJsonStringLiteral): String {
    return StringUtil.unescapeStringCharacters(JsonPsiUtil.stripQuotes(literal.text))
  }

  @JvmStatic
  fun isPropertyName(literal: MongoDBJsonStringLiteral): Boolean {
    val parent = literal.parent
    // This is an identity check: in "a": "b" only "a" is the name element.
    return parent is MongoDBJsonProperty && parent.nameElement === literal
  }

  @JvmStatic
  fun getValue(literal: MongoDBJsonBooleanLiteral): Boolean {
    // Returns true only for text exactly equal to true.
    return literal.textMatches("true")
  }

  @JvmStatic
  fun getValue(literal: MongoDBJsonNumberLiteral): Double {
    return literal.text.toDouble()
  }

  // Pairs of escape character and the character it stands for
  private const val ourEscapesTable = "\"\"\\\\//b\bf\u000Cn\nr\rt\t"

  /**
   * Removes the node together with one neighbouring comma, the trailing one if there is one,
   * otherwise the preceding one. In {a:1, b:2}, deleting a removes a, the comma and the space;
   * deleting b removes the comma, the space and b.
   */
  private fun removeCommaSeparatedFromList(myNode: ASTNode, parent: ASTNode) {
    var from: ASTNode = myNode
    var to: ASTNode? = myNode.treeNext
    var seenComma = false
    var toCandidate: ASTNode? = to
    while (toCandidate != null && toCandidate.elementType === TokenType.WHITE_SPACE) {
      toCandidate = toCandidate.treeNext
    }
    // When there is a trailing comma, the range runs through it and through one whitespace node
    // after it.
    if (toCandidate != null && toCandidate.elementType === MongoDBJsonElementTypes.COMMA) {
      toCandidate = toCandidate.treeNext
      to = toCandidate
      seenComma = true
      if (to != null && to.elementType === TokenType.WHITE_SPACE) {
        to = to.treeNext
      }
    }
    // Otherwise from moves back over whitespace and onto a preceding comma if there is one.
    if (!seenComma) {
      var treePrev: ASTNode? = from.treePrev
      while (treePrev != null && treePrev.elementType === TokenType.WHITE_SPACE) {
        from = treePrev
        treePrev = treePrev.treePrev
      }
      if (treePrev != null && treePrev.elementType === MongoDBJsonElementTypes.COMMA) {
        from = treePrev
      }
    }
    // The node to is kept, and a null to removes everything through the parent's last child.
    parent.removeRange(from, to)
  }

  val STRING_FRAGMENTS = Key<List<Pair<TextRange, String>>>("JSON string fragments")

}
