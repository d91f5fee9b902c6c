// Stands in for the host platform: written from the plug-in's callers, plain.
@file:JvmName("UastContextKt")

package org.jetbrains.uast

import com.intellij.psi.PsiElement

/** The UAST element of a code element, or null when it has none. */
fun PsiElement?.toUElement(): UElement? = UastFacade.convertElement(this)

/** The UAST element of what the element refers to, if it is of the type. */
inline fun <reified T : UElement> UResolvable.resolveToUElementOfType(): T? = resolve().toUElement() as? T
