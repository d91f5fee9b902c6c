// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.rmi;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.net.InetAddress;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs child processes that serve an object over RMI, one per target and parameters, and hands out
 * that object as the local entry point class. A child tells where it serves the object on a line of
 * its output, "Port/ID: port/name" (the port of an RMI registry on the loopback address and the name
 * the object is bound under). A child that ends is forgotten; releasing it stops it.
 */
public abstract class RemoteProcessSupport<Target, EntryPoint, Parameters> {
  private static final Logger LOG = Logger.getInstance(RemoteProcessSupport.class);
  private static final Pattern PORT_ID = Pattern.compile("Port/ID:\\s*(\\d+)/(\\S+)");
  private static final long START_TIMEOUT_MS = 60_000;

  private final Class<EntryPoint> myValueClass;
  private final Map<Pair<Target, Parameters>, Info> myProcesses = new LinkedHashMap<>();

  /** A started child: its process and, once it told where, its entry point. */
  private class Info {
    final ProcessHandler handler;
    final CountDownLatch ready = new CountDownLatch(1);
    final StringBuilder output = new StringBuilder();
    volatile String host;
    volatile int port;
    volatile String name;
    volatile EntryPoint entryPoint;

    Info(ProcessHandler handler) {
      this.handler = handler;
    }
  }

  public RemoteProcessSupport(@NotNull Class<EntryPoint> valueClass) {
    myValueClass = valueClass;
  }

  /** A child started or ended. */
  protected abstract void fireModificationCountChanged();

  protected abstract String getName(@NotNull Target target);

  /** The state that starts the child for the target (its execute must give the process's handler). */
  protected abstract RunProfileState getRunProfileState(@NotNull Target target, @NotNull Parameters configuration, @NotNull Executor executor) throws ExecutionException;

  /** The entry point of the target's child for these parameters, starting the child when there is none. */
  @NotNull
  public EntryPoint acquire(@NotNull Target target, @NotNull Parameters configuration) throws Exception {
    Pair<Target, Parameters> key = Pair.create(target, configuration);
    Info info;
    synchronized (myProcesses) {
      info = myProcesses.get(key);
      if (info != null && info.handler.isProcessTerminated()) {
        myProcesses.remove(key);
        info = null;
      }
    }
    if (info == null) info = start(key);
    if (!info.ready.await(START_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
      release(target, configuration);
      throw new ExecutionException("The process for " + getName(target) + " did not start in time:\n" + info.output);
    }
    if (info.port <= 0) {
      throw new ExecutionException("The process for " + getName(target) + " ended:\n" + info.output);
    }
    synchronized (info) {
      if (info.entryPoint == null) {
        Registry registry = LocateRegistry.getRegistry(info.host, info.port);
        Remote remote = registry.lookup(info.name);
        info.entryPoint = RemoteUtil.castToLocal(remote, myValueClass);
      }
      return info.entryPoint;
    }
  }

  private Info start(Pair<Target, Parameters> key) throws ExecutionException {
    Executor executor = DefaultRunExecutor.getRunExecutorInstance();
    RunProfileState state = getRunProfileState(key.first, key.second, executor);
    if (state == null) throw new ExecutionException("Nothing to run for " + getName(key.first));
    ExecutionResult result = state.execute(executor, new ProcessRunner());
    ProcessHandler handler = result == null ? null : result.getProcessHandler();
    if (handler == null) throw new ExecutionException("No process was started for " + getName(key.first));
    Info info = new Info(handler);
    handler.addProcessListener(new ProcessListener() {
      @Override
      public void onTextAvailable(ProcessEvent event, Key outputType) {
        String text = event.getText();
        if (text == null) return;
        synchronized (info.output) {
          if (info.output.length() < 20_000) info.output.append(text);
        }
        if (info.port > 0 || outputType != ProcessOutputTypes.STDOUT) return;
        Matcher matcher = PORT_ID.matcher(text);
        if (matcher.find()) {
          info.host = InetAddress.getLoopbackAddress().getHostAddress();
          info.name = matcher.group(2);
          info.port = Integer.parseInt(matcher.group(1));
          info.ready.countDown();
        }
      }

      @Override
      public void processTerminated(ProcessEvent event) {
        info.ready.countDown();
        boolean removed;
        synchronized (myProcesses) {
          removed = myProcesses.remove(key, info);
        }
        if (removed) fireModificationCountChanged();
      }
    });
    synchronized (myProcesses) {
      myProcesses.put(key, info);
    }
    handler.startNotify();
    fireModificationCountChanged();
    return info;
  }

  /** Stops the target's child for these parameters (all of the target's, for null parameters). */
  public void release(@NotNull Target target, @Nullable Parameters configuration) {
    List<Info> stopped = new ArrayList<>();
    synchronized (myProcesses) {
      for (Iterator<Map.Entry<Pair<Target, Parameters>, Info>> it = myProcesses.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry<Pair<Target, Parameters>, Info> entry = it.next();
        if (!Objects.equals(entry.getKey().first, target)) continue;
        if (configuration != null && !Objects.equals(entry.getKey().second, configuration)) continue;
        it.remove();
        stopped.add(entry.getValue());
      }
    }
    for (Info info : stopped) info.handler.destroyProcess();
    if (!stopped.isEmpty()) fireModificationCountChanged();
  }

  public void stopAll() {
    List<Info> stopped;
    synchronized (myProcesses) {
      stopped = new ArrayList<>(myProcesses.values());
      myProcesses.clear();
    }
    for (Info info : stopped) info.handler.destroyProcess();
    if (!stopped.isEmpty()) fireModificationCountChanged();
  }

  /** The parameters the target's running children were started with. */
  @NotNull
  public List<Parameters> getActiveConfigurations(@NotNull Target target) {
    List<Parameters> result = new ArrayList<>();
    synchronized (myProcesses) {
      for (Pair<Target, Parameters> key : myProcesses.keySet()) {
        if (Objects.equals(key.first, target)) result.add(key.second);
      }
    }
    return result;
  }

  /** Every running child's target and parameters. */
  @NotNull
  public List<Pair<Target, Parameters>> getActiveConfigurations() {
    synchronized (myProcesses) {
      return new ArrayList<>(myProcesses.keySet());
    }
  }

  /** The runner the children are started with: it starts the process and gives back its handler. */
  private static class ProcessRunner implements ProgramRunner {
    @NotNull
    @Override
    public String getRunnerId() {
      return "RemoteProcessRunner";
    }

    @Override
    public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
      return true;
    }

    @Override
    public void execute(@NotNull ExecutionEnvironment environment) throws ExecutionException {
      RunProfileState state = environment.getState();
      if (state != null) state.execute(environment.getExecutor(), this);
    }
  }
}
