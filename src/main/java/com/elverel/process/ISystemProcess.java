package com.elverel.process;

/**
 * A process of the operating system, either spawned by this library or wrapped by its ID.
 * Closing it releases the resources held for it.
 */
public interface ISystemProcess extends AutoCloseable {

  /**
   * Registers the callback to be invoked once the process exits, replacing any earlier one.
   *
   * @param callback Nonnull callback invoked on process exit.
   */
  void setExitCallback(ISystemProcessCallback callback);

  /**
   * Lets a process that was spawned suspended run.
   */
  void start();

  /**
   * Waits for the process to exit.
   *
   * @param timeoutMs The longest time to wait, in milliseconds.
   * @return true if the process has exited, false if the wait timed out.
   */
  boolean waitForExit(int timeoutMs);

  /**
   * Waits for the process to exit, with no time limit.
   *
   * @return true if the process has exited.
   */
  boolean waitForExit();

  /**
   * Checks whether the process is still running.
   *
   * @return true if the process has not exited yet.
   */
  boolean isRunning();

  /**
   * Returns the process' exit code. Must not be called while the process is running.
   *
   * @return Exit code. Nonzero value = error. Zero = success.
   */
  int getExitCode();

  /**
   * @return The process ID, as seen in the OS' process manager.
   */
  int getProcessId();

  /**
   * Kills the process forcefully.
   */
  void terminate();

  /**
   * Sends a Ctrl-C event to the process group of the process.
   */
  void sendCtrlC();

  /**
   * Sends a Ctrl-Break event to the process group of the process.
   */
  void sendCtrlBreak();

  /**
   * Releases the resources held for the process. Throws no checked exception.
   */
  @Override
  void close();
}
