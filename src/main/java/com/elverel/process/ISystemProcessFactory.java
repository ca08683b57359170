package com.elverel.process;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * Creates {@link ISystemProcess} objects, for new processes and for processes already running.
 */
public interface ISystemProcessFactory {

  /**
   * Spawns a suspended process. Call {@link ISystemProcess#start()} to let it run.
   *
   * @param appName          The name of the process to provide to the OS.
   * @param commandLine      The name with arguments of the process to spawn.
   * @param workingDirectory The directory that the process will use as working directory.
   * @param outputFileName   The file in which to store the stdout/stderr. If null or empty,
   *                         no redirect will be done.
   * @param onExitCallback   Nonnull callback invoked on process exit.
   * @param environmentVars  The environment of the process. If empty, the process inherits
   *                         the environment of the parent process.
   * @param unrestricted     Whether the process runs unrestricted or with a restricted token.
   * @return The spawned process.
   * @throws FileNotFoundException If the working directory does not exist.
   */
  ISystemProcess newInstance(
      String appName,
      String commandLine,
      String workingDirectory,
      String outputFileName,
      ISystemProcessCallback onExitCallback,
      ProcessEnvironmentBuilder environmentVars,
      Boolean unrestricted)
      throws FileNotFoundException;

  /**
   * Spawns a suspended process in restricted mode, as
   * {@link #newInstance(String, String, String, String, ISystemProcessCallback, ProcessEnvironmentBuilder, Boolean)}
   * does with {@code unrestricted} false.
   *
   * @param appName          The name of the process to provide to the OS.
   * @param commandLine      The name with arguments of the process to spawn.
   * @param workingDirectory The directory that the process will use as working directory.
   * @param outputFileName   The file in which to store the stdout/stderr.
   * @param onExitCallback   Nonnull callback invoked on process exit.
   * @param environmentVars  The environment of the process.
   * @return The spawned process.
   * @throws FileNotFoundException If the working directory does not exist.
   */
  ISystemProcess newInstance(
      String appName,
      String commandLine,
      String workingDirectory,
      String outputFileName,
      ISystemProcessCallback onExitCallback,
      ProcessEnvironmentBuilder environmentVars)
      throws FileNotFoundException;

  /**
   * Wraps a process that is already running, for checking its status, killing it and closing it.
   *
   * @param processId The process ID of an existing process.
   * @return The wrapped process.
   */
  ISystemProcess getProcessById(int processId);

  /**
   * @return The process ID of the current Java process.
   */
  int getCurrentProcessId();

  /**
   * Kills the process with the given ID.
   *
   * @param processId The process ID of an existing process.
   */
  void terminateProcessById(int processId);

  /**
   * Returns the IDs of the running processes whose exe filename matches the given name,
   * case-insensitively. If the name is null or empty, all process IDs are returned.
   *
   * @param processName The complete filename of the process' exe.
   * @return List of matching process IDs.
   */
  List<Integer> retrieveProcessIdsByName(String processName);
}
