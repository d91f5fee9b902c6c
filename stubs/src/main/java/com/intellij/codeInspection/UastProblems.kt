// Stands in for the host platform: written from the plug-in's callers, plain.
@file:JvmName("UastProblems")

package com.intellij.codeInspection

import org.jetbrains.uast.UElement

/** Reports a problem on the source element of a UAST element; an element without source is skipped. */
fun ProblemsHolder.registerUProblem(element: UElement,
                                    descriptionTemplate: String,
                                    vararg fixes: LocalQuickFix,
                                    highlightType: ProblemHighlightType = ProblemHighlightType.GENERIC_ERROR_OR_WARNING) {
  val source = element.sourcePsi ?: return
  registerProblem(source, descriptionTemplate, highlightType, *fixes)
}
