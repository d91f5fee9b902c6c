// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.components

/** The application service of type T. */
inline fun <reified T : Any> service(): T = ServiceManager.getService(T::class.java)
