package com.intellij.persistence.mongodb.json

import com.intellij.psi.tree.TokenSet

/**
 * The tokens of quoted strings, in either quote.
 */
val STRING_LITERALS: TokenSet = TokenSet.create(MongoDBJsonElementTypes.DOUBLE_QUOTED_STRING, MongoDBJsonElementTypes.SINGLE_QUOTED_STRING)
