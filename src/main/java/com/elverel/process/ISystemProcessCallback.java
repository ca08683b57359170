package com.elverel.process;

/**
 * A callback invoked when a process exits.
 */
public interface ISystemProcessCallback {

  /**
   * Called once the process has exited.
   *
   * @param process The process that exited.
   */
  void callback(ISystemProcess process);

  /**
   * A callback that does nothing, for callers that need no exit notification.
   */
  class NoopCallback implements ISystemProcessCallback {
    @Override
    public void callback(ISystemProcess process) {
    }
  }
}
