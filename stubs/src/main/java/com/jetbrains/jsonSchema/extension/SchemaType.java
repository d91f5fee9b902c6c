// Stands in for the host platform: written from the plug-in's callers, plain.
package com.jetbrains.jsonSchema.extension;

/** Where a JSON schema comes from. */
public enum SchemaType {
  schema, userSchema, embeddedSchema, remoteSchema
}
