/*
 * Builds the run state for a console process from a run configuration, on top of the generic
 * RemoteProcessSupport. Subclasses supply the console context and may adjust the configuration
 * before its state is created. All of these changes are applied to the object returned by clone(),
 * not to the configuration passed in.
 */
package com.intellij.persistence.database.console;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.rmi.RemoteProcessSupport;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ExecutionEnvironmentBuilder;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.run.ConsoleContextProvider;
import com.intellij.persistence.run.ConsoleRunConfiguration;

public abstract class RemoteConsoleProcessSupport<T, V> extends RemoteProcessSupport<T, V, ConsoleRunConfiguration> {
  public RemoteConsoleProcessSupport(Class<V> valueClass) {
    super(valueClass);
  }

  protected abstract ConsoleContextProvider.ConsoleContext createConsoleContext(T dataSource);
  
  /**
   * Does nothing by default; subclasses override it to adjust the cloned configuration before its
   * state is built.
   */
  protected void tuneConfiguration(ConsoleRunConfiguration realConfiguration) {
  }

  @Override
  protected RunProfileState getRunProfileState(T dataSource, ConsoleRunConfiguration configuration, Executor executor) throws ExecutionException {
    // Works on a clone so the caller's configuration keeps its own context and name.
    ConsoleRunConfiguration realConfiguration = configuration.clone();
    ConsoleContextProvider.ConsoleContext context = createConsoleContext(dataSource);
    realConfiguration.setConsoleContext(context);
    // The title joins the provider's display name, the original configuration's name and the data
    // source's name.
    realConfiguration.setName(DatabaseMessages.message("title.jdbc.console", context.getProvider().getDisplayName(), configuration.getName(), getName(dataSource)));
    tuneConfiguration(realConfiguration);
    // The environment is built for the clone, so the state reflects the context, name and tuning
    // set above.
    ExecutionEnvironment env = new ExecutionEnvironmentBuilder(realConfiguration.getProject(), executor).setRunProfile(realConfiguration).build();
    return realConfiguration.getState(executor, env);
  }
}
