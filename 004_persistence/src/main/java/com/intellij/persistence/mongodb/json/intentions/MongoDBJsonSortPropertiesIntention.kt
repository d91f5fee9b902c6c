package com.intellij.persistence.mongodb.json.intentions

import com.intellij.json.JsonBundle
import com.intellij.json.intentions.JsonSortPropertiesIntention
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonObject
import com.intellij.persistence.mongodb.json.psi.MongoDBJsonProperty
import com.intellij.persistence.mongodb.json.psi.impl.MongoDBJsonRecursiveElementVisitor
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.refactoring.util.CommonRefactoringUtil
import com.intellij.util.IncorrectOperationException
import java.util.LinkedHashSet

/**
 * Offers an intention that sorts MongoDB JSON object properties by name. A Session fixes the
 * target: the nearest enclosing object, or with a selection, the nearest ancestor object whose
 * range covers it. Nested objects touching the selection are added to that target. The intention
 * is available while any collected object is unsorted. Invoking it sorts each unsorted object in
 * place by swapping PSI properties, then reformats the root object's text range inside the write
 * action.
 */
class MongoDBJsonSortPropertiesIntention : JsonSortPropertiesIntention() {

  override fun isAvailable(project: Project, editor: Editor, element: PsiElement): Boolean =
    Session(editor, element).hasUnsortedObjects()

  @Throws(IncorrectOperationException::class)
  override fun invoke(project: Project, editor: Editor, element: PsiElement) {
    // Stops with an error hint instead of editing a file that cannot be made writable.
    if (!CommonRefactoringUtil.checkReadOnlyStatus(project, element)) {
      CommonRefactoringUtil.showErrorHint(project, editor,
                                          JsonBundle.message("file.is.readonly"),
                                          JsonBundle.message("cannot.sort.properties"), null)
      return
    }

    val session = Session(editor, element)
    val root = session.rootObj
    if (root != null) {
      session.sort()
      reformat(project, editor, root)
    }
  }

  private fun reformat(project: Project, editor: Editor, obj: MongoDBJsonObject) {
    // A smart pointer keeps track of the object across the PSI swaps and the unblocking below.
    val pointer = SmartPointerManager.createPointer(obj)

    // Postponed PSI changes must be flushed to the document before the text range can be
    // reformatted.
    PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(editor.document)
    val element = pointer.element ?: return
    val codeStyleManager = CodeStyleManager.getInstance(project)
    codeStyleManager.reformatText(element.containingFile, setOf(element.textRange))
  }

  override fun startInWriteAction(): Boolean = true

  private class Session(editor: Editor, private val contextElement: PsiElement) {
    private val selectionModel = editor.selectionModel
    val rootObj = findRootObject()
    /**
     * LinkedHashSet keeps visit order and drops an object met twice; with no root the set is empty
     * and nothing is offered.
     */
    private val objects: Set<MongoDBJsonObject> = rootObj?.let { collectObjects(it) } ?: emptySet()

    private fun collectObjects(rootObj: MongoDBJsonObject): Set<MongoDBJsonObject> {
      val result = LinkedHashSet<MongoDBJsonObject>()
      if (selectionModel.hasSelection()) {
        object : MongoDBJsonRecursiveElementVisitor() {
          override fun visitObject(o: MongoDBJsonObject) {
            // Calling super first keeps the recursion going into nested objects before this one is
            // checked.
            super.visitObject(o)
            val textRange = o.textRange
            if (textRange != null && textRange.intersects(selectionModel.selectionStart, selectionModel.selectionEnd)) result.add(o)
          }
        }.visitObject(rootObj)
      }
      // The root is always included; with no selection it is the only object sorted.
      result.add(rootObj)
      return result
    }

    private fun findRootObject(): MongoDBJsonObject? {
      val initObj = PsiTreeUtil.getParentOfType(contextElement, MongoDBJsonObject::class.java)
      if (initObj == null || !selectionModel.hasSelection()) return initObj

      var obj: MongoDBJsonObject = initObj
      while (true) {
        val textRange = obj.textRange
        // Climbs outward until an object's range contains the selection or no enclosing object
        // remains, keeping the last one found.
        if (textRange == null || textRange.containsRange(selectionModel.selectionStart, selectionModel.selectionEnd)) break
        obj = PsiTreeUtil.getParentOfType(obj, MongoDBJsonObject::class.java) ?: break
      }

      return obj
    }

    fun hasUnsortedObjects(): Boolean = objects.any { !it.isSorted }

    fun sort() {
      for (it in objects) if (!it.isSorted) it.cycleSortProperties()
    }
  }
}

/**
 * Names must be non-decreasing pairwise, with a missing name compared as ""; objects with zero or
 * one property count as sorted.
 */
private val MongoDBJsonObject.isSorted: Boolean
  get() = this.propertyList
    .asSequence()
    .map { it.name }
    .zipWithNext()
    .all { (l, r) -> (l ?: "") <= (r ?: "") }

// Sorts the properties in place by cycle sort, moving each out-of-place property directly to its final position
private fun MongoDBJsonObject.cycleSortProperties() {
  val properties = this.propertyList
  val size = properties.size
  var pos: Int

  for (cycleStart in 0 until size) {
    val item = properties[cycleStart]

    // -1 means no later name sorts before this item, so it already sits in its final slot.
    pos = advance(properties, size, cycleStart, item)
    if (pos == -1) continue

    if (pos != cycleStart) {
      exchange(properties, pos, cycleStart)
    }

    // Keeps rotating the cycle, so [c,a,b] becomes [b,a,c] and then [a,b,c], until the element at
    // cycleStart belongs there.
    while (pos != cycleStart) {
      pos = advance(properties, size, cycleStart, properties[cycleStart])
      if (pos == -1) break

      if (pos != cycleStart) {
        exchange(properties, pos, cycleStart)
      }
    }
  }
}

/**
 * The target index is cycleStart plus the count of later names smaller than the item's. For c in
 * [c,a,b] at 0 both a and b are smaller, so the answer is 2.
 */
private fun advance(properties: List<MongoDBJsonProperty>, size: Int, cycleStart: Int, item: MongoDBJsonProperty): Int {
  var pos = cycleStart
  val itemName = item.name ?: ""

  for (i in cycleStart + 1 until size) {
    val name = (properties[i].name) ?: ""
    if (name < itemName) pos++
  }
  if (pos == cycleStart) return -1

  // Steps past equal names, so duplicates land after each other instead of being swapped
  // endlessly.
  while (itemName == properties[pos].name) pos++
  return pos
}

private fun exchange(properties: MutableList<MongoDBJsonProperty>, pos: Int, item: Int) {
  val propertyAtPos = properties[pos]
  val itemProperty = properties[item]

  // addBefore inserts copies, so the list entries are replaced with the returned copies before the
  // originals are deleted. Later indexing then sees live elements.
  properties[pos] = propertyAtPos.parent.addBefore(itemProperty, propertyAtPos) as MongoDBJsonProperty
  properties[item] = itemProperty.parent.addBefore(propertyAtPos, itemProperty) as MongoDBJsonProperty

  propertyAtPos.delete()
  itemProperty.delete()
}
