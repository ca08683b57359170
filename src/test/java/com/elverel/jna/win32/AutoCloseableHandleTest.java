/*
 * Checks on Windows that newInstanceFromApiCall refuses both failure values a handle-returning
 * call can give, and that closing a real handle twice is harmless.
 */
package com.elverel.jna.win32;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinBase;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;

@EnabledOnOs(OS.WINDOWS)
class AutoCloseableHandleTest {

  @Test
  void refusesFailedCallsAndClosesOnce() {
    assertThrows(Win32Exception.class, () -> AutoCloseableHandle.newInstanceFromApiCall(null));
    assertThrows(Win32Exception.class,
        () -> AutoCloseableHandle.newInstanceFromApiCall(WinBase.INVALID_HANDLE_VALUE));
    // A manual-reset, unsignaled, unnamed event gives a real handle to close.
    AutoCloseableHandle event = AutoCloseableHandle.newInstanceFromApiCall(
        Kernel32.INSTANCE.CreateEvent(null, true, false, null));
    event.close();
    assertFalse(event.isValid());
    // This call finds the handle invalid and so does not call CloseHandle again.
    event.close();
  }
}
