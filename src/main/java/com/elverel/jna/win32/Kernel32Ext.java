package com.elverel.jna.win32;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * The kernel32 functions that jna-platform's {@link Kernel32} lacks. As {@link Kernel32} extends
 * {@link WinNT}, this extends {@link WinNTExt}, which holds the job object structures.
 */
public interface Kernel32Ext extends Kernel32, WinNTExt {
  Kernel32Ext INSTANCE = Native.load("kernel32", Kernel32Ext.class, W32APIOptions.DEFAULT_OPTIONS);

  /**
   * The callback that RegisterWaitForSingleObject invokes when the wait ends.
   */
  interface WAITORTIMERCALLBACK extends StdCallLibrary.StdCallCallback {
    void apply(Pointer lpParameter, boolean TimerOrWaitFired);
  }

  WinNT.HANDLE CreateJobObject(WinBase.SECURITY_ATTRIBUTES lpJobAttributes, String lpName);

  boolean SetInformationJobObject(WinNT.HANDLE hJob, int JobObjectInformationClass,
      JOBOBJECT_EXTENDED_LIMIT_INFORMATION lpJobObjectInformation, int cbJobObjectInformationLength);

  boolean AssignProcessToJobObject(WinNT.HANDLE hJob, WinNT.HANDLE hProcess);

  boolean IsProcessInJob(WinNT.HANDLE ProcessHandle, WinNT.HANDLE JobHandle, IntByReference Result);

  int ResumeThread(WinNT.HANDLE hThread);

  boolean RegisterWaitForSingleObject(WinNT.HANDLEByReference phNewWaitObject, WinNT.HANDLE hObject,
      WAITORTIMERCALLBACK Callback, Pointer Context, int dwMilliseconds, int dwFlags);

  boolean UnregisterWaitEx(WinNT.HANDLE WaitHandle, WinNT.HANDLE CompletionEvent);
}
