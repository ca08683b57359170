package com.elverel.jna.win32;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;

/**
 * A wait registered with RegisterWaitForSingleObject. Closing it unregisters the wait and
 * waits for a callback that is running to end, so it must not be closed from that callback.
 */
public class AutoCloseableWaitObject extends AutoCloseableHandle {

  /**
   * Creates a wait object that holds nothing. JNA needs this constructor to pass it to a native
   * call.
   */
  public AutoCloseableWaitObject() {
  }

  private AutoCloseableWaitObject(WinNT.HANDLE waitObject) {
    super(waitObject);
  }

  /**
   * Registers a one-shot wait with no time limit on the given handle.
   *
   * @param handle   The handle to wait on, for example a process handle.
   * @param callback The callback invoked once the handle is signaled. The caller must keep it
   *                 reachable while the wait is registered.
   * @return The registered wait, to be closed by the caller.
   * @throws Win32Exception With the last error, if the wait cannot be registered.
   */
  public static AutoCloseableWaitObject registerCallbackForHandle(WinNT.HANDLE handle,
      Kernel32Ext.WAITORTIMERCALLBACK callback) {
    WinNT.HANDLEByReference waitObject = new WinNT.HANDLEByReference();
    if (!Kernel32Ext.INSTANCE.RegisterWaitForSingleObject(waitObject, handle, callback, null,
        WinBase.INFINITE, 8 /* WT_EXECUTEONLYONCE */)) {
      throw new Win32Exception(Native.getLastError());
    }
    return new AutoCloseableWaitObject(waitObject.getValue());
  }

  /**
   * Unregisters the wait. INVALID_HANDLE_VALUE makes UnregisterWaitEx wait for a running callback
   * to end.
   */
  @Override
  protected boolean release() {
    return Kernel32Ext.INSTANCE.UnregisterWaitEx(this, WinBase.INVALID_HANDLE_VALUE);
  }
}
