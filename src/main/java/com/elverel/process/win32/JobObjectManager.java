package com.elverel.process.win32;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.elverel.jna.win32.Advapi32Ext;
import com.elverel.jna.win32.AutoCloseableHandle;
import com.elverel.jna.win32.Kernel32Ext;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the windows job object api calls to provide more java-style interface.
 *
 */
public class JobObjectManager {

  private static final Logger     LOGGER     = LoggerFactory.getLogger(JobObjectManager.class);

  private static final Kernel32Ext KERNEL32  = Kernel32Ext.INSTANCE;

  private static final Advapi32Ext ADVAPI32  = Advapi32Ext.INSTANCE;

  /**
   * Creates a new Windows Job Object and assigns the current windows process to the job.
   *
   * @param name Short name used as part of the name assigned to the windows job.
   *
   * @return The job handle. Closing this handle result in terminating all processes within the job.
   * In other words, the current processes will terminate too.
   */
  public static AutoCloseableHandle assignProcessToNewJob(final String name) {
    // GetCurrentProcess returns a pseudo-handle, which needs no closing and always refers to the
    // calling process.
    return assignProcessToNewJob(name, KERNEL32.GetCurrentProcess());
  }

  /**
   * Creates a new Windows Job Object and assigns the Windows process (denoted by
   * {@code processHandle}) to the job.
   *
   * @param name          Short name used as part of the name assigned to the windows job.
   * @param processHandle Handle of the windows process to be assigned to new windows job.
   *
   * @return The job handle. Closing this handle result in terminating all processes within the job.
   * In other words, the assigned process will terminate too.
   */
  public static AutoCloseableHandle assignProcessToNewJob(final String name, final WinNT.HANDLE processHandle) {

    // nested jobs are not supported on Windows 7, so skip job creation there when already in a job
    if (isInJob() && !areNestedJobsSupported()) {
      LOGGER.debug("Process {} is already in job. Nested jobs are not supported. Skipping job creation.",
        name);
      // Callers get NULL_HANDLE instead of a job here, so the process is not tied to a job this
      // method created.
      return AutoCloseableHandle.NULL_HANDLE;
    }

    // Backslash separates namespaces in kernel object names, so it is replaced; "Local\" keeps the
    // job in the session namespace. For example, "a\b" gives "Local\tableau_service_job_a_b".
    String jobName = "Local\\tableau_service_job_" + name.replaceAll("\\\\", "_");

    LOGGER.debug("Creating Windows job '{}'", jobName);
    AutoCloseableHandle job = AutoCloseableHandle.newInstanceFromApiCall(
      KERNEL32.CreateJobObject(null, jobName));

    try {
      LOGGER.debug("Setting job limits.");

      final Kernel32Ext.JOBOBJECT_EXTENDED_LIMIT_INFORMATION info = new Kernel32Ext.JOBOBJECT_EXTENDED_LIMIT_INFORMATION();
      // kill on job close (0x2000) | breakaway ok (0x800)
      info.BasicLimitInformation.LimitFlags = 10240;

      // 9 = JobObjectExtendedLimitInformation
      if (!KERNEL32.SetInformationJobObject(job, 9,
                                            info, info.size())) {

        // The error code is read straight after the failed call, before another native call can
        // overwrite it.
        throw new Win32Exception(Native.getLastError());
      }

      LOGGER.debug("Assigning the process to the job.");

      // assign the process to be part of the job.
      if (!KERNEL32.AssignProcessToJobObject(job, processHandle)) {

        throw new Win32Exception(Native.getLastError());
      }
    } catch (Exception e) {
      // Closing releases the job handle on any failure, so it is not leaked; the original
      // exception is then rethrown unchanged.
      job.close();
      throw e;
    }

    return job;
  }

  /**
   * Checks if the current windows process is assigned to some windows job object.
   *
   * @return true if the current process belongs to a job. False otherwise.
   */
  public static boolean isInJob() {

    WinNT.HANDLE currentProcess = KERNEL32.GetCurrentProcess();

    IntByReference result = new IntByReference();
    // A null job handle asks whether the process is in any job at all.
    if (!KERNEL32.IsProcessInJob(currentProcess, null, result)) {
      throw new Win32Exception(Native.getLastError());
    }

    // Only a value of exactly 1 (TRUE) counts as being in a job.
    return result.getValue() == 1;
  }

  /**
   * Checks if a Windows Job object can exist independently from any other windows job.
   * Nested jobs are not supported on Windows 7, so check the platform version here.
   *
   * @return true if nested jobs are supported. False otherwise.
   */
  public static boolean areNestedJobsSupported() {
    return !SystemUtils.IS_OS_WINDOWS_7;
  }
}
