package com.intellij.javaee.dataSource;

/**
 * A running application server whose data sources can be refreshed through it. Local data sources
 * connect on their own and do not need one.
 */
public interface ServerInstance {
}
