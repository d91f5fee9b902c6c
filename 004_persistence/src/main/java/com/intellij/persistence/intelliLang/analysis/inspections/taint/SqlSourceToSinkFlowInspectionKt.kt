/*
 * Attaches a tooltip description to an inspection option component when that component supports
 * descriptions.
 */
package com.intellij.persistence.intelliLang.analysis.inspections.taint

import com.intellij.codeInspection.options.OptDescribedComponent
import com.intellij.codeInspection.options.OptRegularComponent
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.NlsSafe

private const val KOTLIN_ID: String = "kotlin"

private const val PROCESS_OUTER_METHOD_AS_QUALIFIER_AND_ARGUMENTS: Boolean = true

private const val PROCESS_INNER_METHOD_AS_QUALIFIER_AND_ARGUMENTS: Boolean = false

internal fun comment(component: OptRegularComponent, @NlsContexts.Tooltip
 @NlsSafe
 comment: String): OptRegularComponent {
    // A component that is not an OptDescribedComponent comes back unchanged, so callers can pass
    // any component without checking its type.
    return (component as? OptDescribedComponent)?.description(comment) ?: component
}
