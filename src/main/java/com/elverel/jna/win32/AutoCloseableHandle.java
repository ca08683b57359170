package com.elverel.jna.win32;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Windows handle that is closed once by {@link #close()}, so it can be used in
 * try-with-resources.
 */
public class AutoCloseableHandle extends WinNT.HANDLE implements AutoCloseable {
  private static final Logger LOGGER = LoggerFactory.getLogger(AutoCloseableHandle.class);

  /**
   * A handle that holds nothing. It is not valid, and closing it does nothing.
   */
  public static final AutoCloseableHandle NULL_HANDLE = new AutoCloseableHandle();

  /**
   * Creates a handle that holds nothing. JNA also needs this constructor to pass a handle to a
   * native call.
   */
  public AutoCloseableHandle() {
  }

  /**
   * Takes over the given handle, which this object closes from now on.
   *
   * @param handle The handle to take over.
   */
  public AutoCloseableHandle(WinNT.HANDLE handle) {
    setPointer(handle.getPointer());
  }

  /**
   * Takes over the handle that a Win32 API call returned.
   *
   * @param handle The handle that the call returned.
   * @return The handle, to be closed by the caller.
   * @throws Win32Exception With the last error, if the call gave NULL or INVALID_HANDLE_VALUE.
   */
  public static AutoCloseableHandle newInstanceFromApiCall(WinNT.HANDLE handle) {
    if (handle == null || WinBase.INVALID_HANDLE_VALUE.equals(handle)) {
      throw new Win32Exception(Native.getLastError());
    }
    return new AutoCloseableHandle(handle);
  }

  /**
   * @return true if this holds a handle that is neither NULL, INVALID_HANDLE_VALUE nor closed.
   */
  public boolean isValid() {
    return getPointer() != null && !WinBase.INVALID_HANDLE_VALUE.equals(this);
  }

  /**
   * Closes the handle if it is valid; after that the handle is no longer valid.
   */
  @Override
  public void close() {
    if (isValid()) {
      if (!release()) {
        LOGGER.warn("Failed to close handle {}. Error Code = {}", this, Native.getLastError());
      }
      setPointer(null);
    }
  }

  /**
   * Releases the valid handle.
   *
   * @return false if that failed.
   */
  protected boolean release() {
    return Kernel32.INSTANCE.CloseHandle(this);
  }
}
