package com.elverel.process.win32;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Tlhelp32;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.Wincon;
import com.sun.jna.ptr.IntByReference;
import com.elverel.jna.win32.AccCtrlExt;
import com.elverel.jna.win32.Advapi32Ext;
import com.elverel.jna.win32.AutoCloseableHandle;
import com.elverel.jna.win32.AutoCloseableWaitObject;
import com.elverel.jna.win32.Kernel32Ext;
import com.elverel.jna.win32.WinNTExt;
import com.elverel.process.ISystemProcess;
import com.elverel.process.ISystemProcessCallback;
import com.elverel.process.ProcessEnvironmentBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Windows-specific process. Spawned processes are created suspended and assigned to a
 * new Windows Job Object before they are started.
 */
public final class Win32SystemProcess implements ISystemProcess {
  private static final Logger LOGGER = LoggerFactory.getLogger(Win32SystemProcess.class);
  private static final List<Integer> DOMAIN_RIDS_TO_DROP = new ImmutableList.Builder<Integer>()
      .add(544 /* administrators */).add(547 /* power users */).build();
  private static final Kernel32Ext KERNEL32 = Kernel32Ext.INSTANCE;
  private static final Advapi32Ext ADVAPI32 = Advapi32Ext.INSTANCE;

  /**
   * The wrapper around the callback provided to {@link #setExitCallback(ISystemProcessCallback)}
   * that is registered with Windows to call on process exit.
   */
  private ExitCallback m_exitCallback;

  /**
   * The process ID of the Windows process, which is seen in the OS' process manager.
   */
  private final WinDef.DWORD m_processId;

  /**
   * The process handle of the Windows process. Most operations on the Windows process will
   * be done via this handle.
   */
  private final AutoCloseableHandle m_processHandle;

  /**
   * The main thread handle. For processes spawned suspended, it's used to resume the thread.
   */
  private final AutoCloseableHandle m_mainThreadHandle;

  /**
   * The Windows Job object the spawned process is assigned to.
   */
  private final AutoCloseableHandle m_jobHandle;

  /**
   * The inheritable file handle that stdout and stderr are redirected to.
   */
  private final AutoCloseableHandle m_handleOutErrFile;

  /**
   * The handle to the asynchronous wait on this process. It will be valid after
   * {@link #setExitCallback(ISystemProcessCallback)} has been called.
   */
  private AutoCloseableHandle m_asyncWaitHandle = AutoCloseableHandle.NULL_HANDLE;

  /**
   * The ID of the thread running the exit callback, set only while the callback runs.
   */
  private volatile Long m_callbackThreadId = null;

  /**
   * An instance for wrapping an already-existing process that was started by someone else.
   * It should only be used for checking its status, killing it, and closing it.
   * It has no thread, job or output file handles.
   * <p/>
   * {@link #start()} should never be called on one of these Processes.
   *
   * @param processId             The process ID of some existing Windows process.
   */
  public Win32SystemProcess(int processId) {
    Preconditions.checkArgument(processId > 0, "processId is not positive");

    m_processId = new WinDef.DWORD(processId);
    // terminate needs PROCESS_TERMINATE, getExitCode PROCESS_QUERY_INFORMATION, and isRunning,
    // waitForExit and the exit callback SYNCHRONIZE.
    m_processHandle = AutoCloseableHandle.newInstanceFromApiCall(KERNEL32.OpenProcess(
        WinNT.PROCESS_QUERY_INFORMATION | WinNT.PROCESS_TERMINATE | WinNT.SYNCHRONIZE,
        false, processId));

    // Client code has no use for these handles of processes that it did not spawn.
    m_mainThreadHandle = AutoCloseableHandle.NULL_HANDLE;
    m_jobHandle = AutoCloseableHandle.NULL_HANDLE;
    m_handleOutErrFile = AutoCloseableHandle.NULL_HANDLE;
  }

  /**
   * Spawns a suspended process and assigns it to a new Job object. Call {@link #start()}
   * to let it run.
   *
   * @param appName               The name of the process to provide to Windows.
   * @param commandLine           The name with arguments of the process to spawn.
   * @param workingDirectory      The directory that the process will use as working directory.
   * @param stdoutFileName        The file in which to store the stdout/stderr.  If null or
   *                              empty, no redirect will be done.
   * @param environmentVars       The environment to use for the process. Must not be null.
   *                              If empty, the process inherits the environment of the
   *                              parent process.
   * @param unrestricted          This boolean indicates whether the process should run in
   *                              restricted or unrestricted mode
   */
  @SuppressWarnings("all")
  public Win32SystemProcess(String appName, String commandLine, String workingDirectory,
      String stdoutFileName, ProcessEnvironmentBuilder environmentVars, Boolean unrestricted) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(appName));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(commandLine));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(workingDirectory));
    Preconditions.checkNotNull(environmentVars, "environmentVars cannot be null, pass "
        + "Collections.emptyMap() instead.");
    LOGGER.debug("Creating process from commandline '{}'", commandLine);
    // A null block, meaning no entries with a non-null value, makes the child inherit this
    // process's environment. No CREATE_UNICODE_ENVIRONMENT flag is passed, so the block must be
    // 8-bit text.
    final Pointer env = getWin32EnvironmentString(environmentVars.build());

    m_handleOutErrFile = createOutputRedirectFile(stdoutFileName);
    final WinBase.STARTUPINFO startupInfo = getProcessStartupInfo(m_handleOutErrFile);
    final WinBase.PROCESS_INFORMATION processInfo = new WinBase.PROCESS_INFORMATION();
    // unrestricted is a Boolean, so a null value throws NullPointerException when unboxed here.
    if (!unrestricted) {
      LOGGER.info("try-with-resource: getting restricted user token.");
      try (AutoCloseableHandle restrictedUserToken = getRestrictedUserToken()) {
        LOGGER.info("Running process in restricted mode");
        // The process is created suspended so it can be put into its job before any of its code
        // runs. It is also created in a new process group, so its group ID equals its process ID,
        // which sendCtrlC and sendCtrlBreak rely on. Handle inheritance is on so the child receives
        // the redirect file handle.
        if (!ADVAPI32.CreateProcessAsUserW(restrictedUserToken, null, commandLine + '\0',
            null, null, true, WinBase.CREATE_NEW_PROCESS_GROUP | WinBase.CREATE_SUSPENDED,
            env, workingDirectory, startupInfo, processInfo)) {
          throw new Win32Exception(Native.getLastError());
        }
      }
      // Close the redirect file if the restricted process could not be created.
      catch (Exception ex) {
        m_handleOutErrFile.close();
        throw ex;
      }
    } else {
      LOGGER.info("Running process in unrestricted mode");
      // Java strings carry no terminator, so '\0' is appended. The char array also gives
      // CreateProcessW the writable command-line buffer it requires.
      if (!KERNEL32.CreateProcessW(null, (commandLine + '\0').toCharArray(), null, null, true,
          new WinDef.DWORD(WinBase.CREATE_NEW_PROCESS_GROUP | WinBase.CREATE_SUSPENDED), env,
          workingDirectory, startupInfo, processInfo)) {
        m_handleOutErrFile.close();
        throw new Win32Exception(Native.getLastError());
      }
    }
    try {
      Preconditions.checkState(processInfo.dwProcessId != null, "Process ID is null");
      Preconditions.checkState(processInfo.dwProcessId.intValue() > 0, "Process ID is not positive");

      Preconditions.checkState(processInfo.hProcess != null, "Process handle is null");
      Preconditions.checkState(!processInfo.hProcess.equals(WinBase.INVALID_HANDLE_VALUE),
          "Invalid process handle");

      Preconditions.checkState(processInfo.hThread != null, "Thread is null");
      Preconditions.checkState(
          !processInfo.hThread.equals(WinBase.INVALID_HANDLE_VALUE),
          "Invalid thread handle");

      m_processId = processInfo.dwProcessId;
      // These handles now belong to this object and are closed by close() or by the job-failure
      // path below.
      m_processHandle = new AutoCloseableHandle(processInfo.hProcess);
      m_mainThreadHandle = new AutoCloseableHandle(processInfo.hThread);
      LOGGER.info("Created process [{}] for application [{}]: {}", m_processId, appName,
          commandLine);
      try {
        m_jobHandle = JobObjectManager.assignProcessToNewJob(appName, m_processHandle);
      } catch (Exception ex) {
        // The child is still suspended and has run no code. It is killed so it does not linger
        // outside any job.
        if (!KERNEL32.TerminateProcess(m_processHandle, -1)) {
          LOGGER.error("Failed to terminate Windows process " + m_processHandle,
              new Win32Exception(Native.getLastError()));
        }
        m_processHandle.close();
        m_mainThreadHandle.close();
        m_handleOutErrFile.close();
        throw ex;
      }
    }
    // If the created process cannot be validated or set up, close the redirect file.
    catch (Exception ex) {
      m_handleOutErrFile.close();
      throw ex;
    }
  }

  /**
   * Spawns a suspended process in restricted mode and assigns it to a new Job object.
   * Call {@link #start()} to let it run.
   *
   * @param appName               The name of the process to provide to Windows.
   * @param commandLine           The name with arguments of the process to spawn.
   * @param workingDirectory      The directory that the process will use as working directory.
   * @param stdoutFileName        The file in which to store the stdout/stderr.  If null or
   *                              empty, no redirect will be done.
   * @param environmentVars       The environment to use for the process. Must not be null.
   *                              If empty, the process inherits the environment of the
   *                              parent process.
   */
  public Win32SystemProcess(String appName, String commandLine, String workingDirectory,
      String stdoutFileName, ProcessEnvironmentBuilder environmentVars) {
    this(appName, commandLine, workingDirectory, stdoutFileName, environmentVars, false);
  }

  /**
   * Creates an environment block of null-terminated "key=value" strings followed by an
   * extra null at the end. I.e. "var1=value1\0var2=value2\0\0".
   * Entries with a null value are skipped. Strings are encoded in US-ASCII.
   *
   * @param environmentVars The environment to use for the process.
   * @return The environment block, or null if there are no entries.
   */
  private static Pointer getWin32EnvironmentString(Map<String, String> environmentVars) {
    // For example, {"A":"1","B":"2"} gives "A=1\0B=2\0\0", which is 9 bytes.
    Pointer envBlock = null;
    final ByteArrayOutputStream envBytes = new ByteArrayOutputStream();
    for (Map.Entry<String, String> entry : environmentVars.entrySet()) {
      final String key = entry.getKey();
      final String value = entry.getValue();
      if (value != null) {
        try {
          envBytes.write(key.getBytes(Charset.forName("US-ASCII")));
          envBytes.write('=');
          envBytes.write(value.getBytes(Charset.forName("US-ASCII")));
          envBytes.write('\0');
        } catch (IOException ex) {
          LOGGER.error("Got I/O error writing to byte buffer, this should never happen.", ex);
          throw new RuntimeException(ex);
        }
      }
    }
    // The final terminator is added only when there is at least one entry. Otherwise null is
    // returned and the parent environment is inherited.
    if (envBytes.size() > 0) {
      envBytes.write('\0');
      envBlock = new Memory(envBytes.size());
      envBlock.write(0, envBytes.toByteArray(), 0, envBytes.size());
      try {
        envBytes.close();
      } catch (IOException ex) {
        LOGGER.error("Got I/O error closing byte buffer, this should never happen.", ex);
        throw new RuntimeException(ex);
      }
    }
    return envBlock;
  }

  /**
   * Registers the given callback to be invoked on process exit. If it is invoked more than
   * once, the previous registration in {@link #m_asyncWaitHandle} is closed and replaced.
   *
   * @param callback              Nonnull callback invoked on process exit.
   */
  @Override
  public void setExitCallback(ISystemProcessCallback callback) {
    Preconditions.checkNotNull(callback, "Callback cannot be null. If callback is unneeded, "
        + "pass new ISystemProcessCallback.NoopCallback");
    if (m_asyncWaitHandle.isValid()) {
      m_asyncWaitHandle.close();
      // The field is reset before registering, so if registration throws it does not keep a closed
      // handle.
      m_asyncWaitHandle = AutoCloseableWaitObject.NULL_HANDLE;
    }
    LOGGER.debug("Registering process exit callback.");
    // The callback object is kept in a field so it stays reachable while Windows holds it. A JNA
    // callback that has been garbage collected can no longer be invoked.
    m_exitCallback = new ExitCallback(callback);
    m_asyncWaitHandle = AutoCloseableWaitObject.registerCallbackForHandle(
        m_processHandle, m_exitCallback);
  }

  /**
   * Returns the process ID of the current Java process.
   *
   * @return Process ID of current process.
   */
  public static int getCurrentProcessId() {
    return KERNEL32.GetCurrentProcessId();
  }

 /**
  * Returns a List of process IDs for all running processes on the system where the
  * exe filename matches the given name, case-insensitively. If the name is null or empty,
  * all process IDs are returned.
  *
  * @param processName   The complete filename of the process' exe.
  * @return              List of matching process IDs.
  */
  public static List<Integer> retrieveProcessIdsByName(String processName) {
    Tlhelp32.PROCESSENTRY32 processEntry = new Tlhelp32.PROCESSENTRY32();
    // Process32First requires dwSize to hold the structure size.
    processEntry.dwSize = new WinDef.DWORD(processEntry.size());
    List<Integer> result = new ArrayList<>();
    // Closing the return value of CreateToolhelp32Snapshot closes the underlying handle.
    try (AutoCloseableHandle snapshotHandle =  new AutoCloseableHandle(
        KERNEL32.CreateToolhelp32Snapshot(Tlhelp32.TH32CS_SNAPPROCESS, new WinDef.DWORD(0)))) {
      // Any failure to read the first entry throws.
      if (!KERNEL32.Process32First(snapshotHandle, processEntry)) {
        throw new Win32Exception(Native.getLastError());
      }
      do {
        Preconditions.checkState(processEntry.szExeFile != null, "Process exe name is null");
        // szExeFile is a fixed-size array in a reused structure, so chars of a longer earlier name
        // can follow the NUL; the name ends at the first NUL.
        String exeName = Native.toString(processEntry.szExeFile);
        Preconditions.checkState(processEntry.th32ProcessID != null, "Process ID is null");
        if (Strings.isNullOrEmpty(processName) || processName.equalsIgnoreCase(exeName)) {
          result.add(processEntry.th32ProcessID.intValue());
        }
      } while (KERNEL32.Process32Next(snapshotHandle, processEntry));
    }
    return result;
  }

  /**
   * Returns the process' exit code.
   *
   * @return Exit code. Nonzero value = error. Zero = success.
   */
  @Override
  public int getExitCode() {
    // While the process runs, GetExitCodeProcess reports STILL_ACTIVE (259) instead of an exit
    // code, so a running process is rejected here.
    Preconditions.checkState(!isRunning(), "Process is still running");
    IntByReference pExitCode = new IntByReference();
    if (!KERNEL32.GetExitCodeProcess(m_processHandle, pExitCode)) {
      throw new Win32Exception(Native.getLastError());
    }
    return pExitCode.getValue();
  }

  /**
   * From the {@link ISystemProcess} interface:
   * Kills a spawned process that has no job object (Error code -1)
   * and closes handles to the allocated Windows resources.
   */
  @Override
  public synchronized void close() {
    // The callback runs under the wait registration held in m_asyncWaitHandle, and close()
    // releases that registration, so a close from the callback thread is refused.
    if (m_callbackThreadId != null && m_callbackThreadId == Thread.currentThread().getId()) {
      throw new IllegalStateException("Process cannot be closed from the exit callback");
    }
    LOGGER.info("Closing the process [{}]", m_processId);
    try {
      if (!m_jobHandle.isValid()) {
        // A spawned process without a job object is terminated here. A process wrapped
        // by its ID has no main thread handle and is left running.
        if (m_mainThreadHandle.isValid()) {
          terminate();
        }
      }
    } catch (Exception ex) {
      LOGGER.error("Failed to terminate jobless process.", ex);
    } finally {
      // The wait registration is released first, so no exit callback stays pending on a process
      // handle that is about to be closed.
      m_asyncWaitHandle.close();
      m_jobHandle.close();
      m_mainThreadHandle.close();
      m_processHandle.close();
      m_handleOutErrFile.close();
    }
  }

  /**
   * {@inheritDoc}
   * <br>
   * If {@code timeoutMs} is -1, it will wait indefinitely. The process will continue as the
   * calling thread waits, so the return value should be checked.
   * <p/>
   * This will return true after the process has exited.
   */
  @Override
  public boolean waitForExit(int timeoutMs) {
    int result = KERNEL32.WaitForSingleObject(m_processHandle, timeoutMs);
    if (result == WinBase.WAIT_FAILED) {
      throw new Win32Exception(Native.getLastError());
    }
    // WAIT_FAILED is different from WAIT_TIMEOUT
    return result == WinBase.WAIT_OBJECT_0;
  }

  /**
   * {@inheritDoc}
   * <br>
   * This will return once the process exits.
   */
  @Override
  public boolean waitForExit() {
    return waitForExit(WinBase.INFINITE);
  }

  /**
   * {@inheritDoc}
   * <br>
   * This invokes TerminateProcess on the child process with a value of -1 and waits up to
   * ten seconds for it to exit. If termination fails with an error other than
   * ERROR_INVALID_HANDLE while the process is still running, an exception is thrown.
   */
  @Override
  public void terminate() {
    LOGGER.debug("Terminate process [{}] forcefully.", m_processId);
    // TerminateProcess can return before the process has exited, so the exit is awaited for up to
    // 10 * 1000 = 10000 ms.
    if (KERNEL32.TerminateProcess(m_processHandle, -1)) {
      if (!waitForExit(10 * 1000)) {
        throw new RuntimeException("Process " + m_processId + " didn't exit after being killed.");
      }
    } else if (Native.getLastError() != WinError.ERROR_INVALID_HANDLE && isRunning()) {
      throw new Win32Exception(Native.getLastError());
    }
  }

  @Override
  public void sendCtrlC() {
    LOGGER.info("Sending Ctrl-C to process [{}]", m_processId);
    // The second argument is a process group ID. It equals m_processId only because spawned
    // processes are created as the root of a new process group.
    if (!KERNEL32.GenerateConsoleCtrlEvent(Wincon.CTRL_C_EVENT, m_processId.intValue())) {
      throw new Win32Exception(Native.getLastError());
    }
  }

  @Override
  public void sendCtrlBreak() {
    LOGGER.info("Sending Ctrl-Break to process [{}]", m_processId);
    if (!KERNEL32.GenerateConsoleCtrlEvent(Wincon.CTRL_BREAK_EVENT, m_processId.intValue())) {
      throw new Win32Exception(Native.getLastError());
    }
  }


  /**
   * {@inheritDoc}
   * <br>
   * This <b>must</b> only be called after the process has been created suspended, i.e.,
   * after the constructor has returned. It invokes ResumeThread on the
   * {@link #m_mainThreadHandle} to resume execution of the process.
   */
  @Override
  public void start() {
    LOGGER.debug("Starting process [{}].", m_processId);
    // ResumeThread returns the previous suspend count, or -1 (0xFFFFFFFF) on failure.
    int result = KERNEL32.ResumeThread(m_mainThreadHandle);
    if (result == -1) {
      throw new Win32Exception(Native.getLastError());
    }
    LOGGER.info("Process [{}] started.", m_processId);
  }

  @Override
  public int getProcessId() {
    return m_processId.intValue();
  }

  /**
   * {@inheritDoc}
   * <br>
   * This returns false if {@link WinBase#WAIT_FAILED} was received and the last error code
   * is ERROR_INVALID_HANDLE.
   * <p/>
   * This return value may not be true by the time the caller gets it.
   */
  @Override
  public boolean isRunning() {
    final int result = KERNEL32.WaitForSingleObject(m_processHandle, 0);
    if (result == WinBase.WAIT_FAILED) {
      // An invalid handle means the process cannot be running.
      if (Native.getLastError() == WinError.ERROR_INVALID_HANDLE) {
        return false;
      }
      throw new Win32Exception(Native.getLastError());
    }
    // With a zero timeout, WAIT_TIMEOUT means the handle is not yet signaled, so the process has
    // not exited.
    return result == WinError.WAIT_TIMEOUT;
  }

  private static WinBase.STARTUPINFO getProcessStartupInfo(AutoCloseableHandle handleOutErrFile) {
    WinBase.STARTUPINFO startupInfo = new WinBase.STARTUPINFO();
    if (handleOutErrFile.isValid()) {
      startupInfo.hStdOutput = handleOutErrFile;
      startupInfo.hStdError = handleOutErrFile;
      // Without this flag, CreateProcess ignores hStdOutput and hStdError.
      startupInfo.dwFlags |= WinBase.STARTF_USESTDHANDLES;
    }
    return startupInfo;
  }

  private static AutoCloseableHandle createOutputRedirectFile(String redirectFile) {
    if (Strings.isNullOrEmpty(redirectFile)) {
      return AutoCloseableHandle.NULL_HANDLE;
    }
    WinBase.SECURITY_ATTRIBUTES securityAttributes = new WinBase.SECURITY_ATTRIBUTES();
    // The handle must be inheritable for the child to receive it through STARTF_USESTDHANDLES.
    securityAttributes.bInheritHandle = true;
    // OPEN_ALWAYS reuses an existing file without truncating it, and writes start at offset 0.
    // Shared read and write access lets others read the log while the child writes.
    final WinNT.HANDLE fileHandle = KERNEL32.CreateFile(redirectFile, WinNT.GENERIC_WRITE,
        WinNT.FILE_SHARE_READ | WinNT.FILE_SHARE_WRITE, securityAttributes, WinNT.OPEN_ALWAYS,
        0, null);
    // A log file that cannot be opened is not fatal: the process runs without redirection.
    if (fileHandle == WinNT.INVALID_HANDLE_VALUE) {
      final int lastError = Native.getLastError();
      LOGGER.warn("Could not create spawn log file at {}. Error code {}, {}", redirectFile,
          lastError, new Win32Exception(lastError).getMessage());
      return AutoCloseableHandle.NULL_HANDLE;
    }
    return new AutoCloseableHandle(fileHandle);
  }

  /**
   * @return A restricted user token handle
   */
  private AutoCloseableHandle getRestrictedUserToken() {
    final WinNT.HANDLE currentProcess = KERNEL32.GetCurrentProcess();
    WinNT.HANDLEByReference originalTokenRef = new WinNT.HANDLEByReference();
    WinNT.HANDLEByReference restrictedTokenRef = new WinNT.HANDLEByReference();

    // This handle should be invalid in the error case.
    AutoCloseableHandle restrictedTokenHandle = AutoCloseableHandle.NULL_HANDLE;

    WinNT.SID_AND_ATTRIBUTES[] sidsToDrop = null;

    try {

      if (!ADVAPI32.OpenProcessToken(currentProcess, WinNT.TOKEN_ALL_ACCESS, originalTokenRef)) {
        throw new Win32Exception(Native.getLastError());
      }

      sidsToDrop = getDomainSids(DOMAIN_RIDS_TO_DROP);
      // DISABLE_MAX_PRIVILEGE (1) removes every privilege except SeChangeNotifyPrivilege. The
      // listed group SIDs become deny-only, and no privileges or restricting SIDs are named
      // individually.
      if (!ADVAPI32.CreateRestrictedToken(originalTokenRef.getValue(), 1 /* DISABLE_MAX_PRIVILEGE */,
          sidsToDrop.length, sidsToDrop, 0, null, 0, null, restrictedTokenRef)) {
        throw new Win32Exception(Native.getLastError());
      }

      // The token is wrapped at once so the catch block below can close it if the DACL update
      // fails.
      restrictedTokenHandle = new AutoCloseableHandle(restrictedTokenRef.getValue());


      // Objects the child creates under the token's default DACL will also grant GENERIC_ALL to
      // the current user.
      grantUserDefaultAccess(restrictedTokenHandle);

    } catch (Exception e) {
      LOGGER.error("Failed to create restricted user token ", new Win32Exception(Native.getLastError()));
      restrictedTokenHandle.close();
      throw e;
    } finally {

      // Free the generated SIDs
      if (sidsToDrop != null) {
        Arrays.stream(sidsToDrop).forEach(sid -> {
          if (sid.Sid != null) {
            // FreeSid returns NULL on success, so a non-null result means the SID was not freed.
            if (ADVAPI32.FreeSid(sid.Sid) != null) {
              LOGGER.warn("Failed to free SID allocated by AllocateAndInitializeSid.");
            }
          }
        });
      }


      // The original token is only needed to derive the restricted one, so it is closed on both
      // success and failure.
      if (originalTokenRef.getValue() != null) {
        if (!KERNEL32.CloseHandle(originalTokenRef.getValue())) {
          LOGGER.warn("Failed to close handle on original token. Error Code = " + Native.getLastError());
        }
      }
    }

    return restrictedTokenHandle;
  }

  /**
   * Grants GENERIC_ALL access to the current user (CURRENT_USER) in the default DACL of
   * the given token.
   * <p/>
   * This is done in three steps.
   * <p/>
   * Step 1 - Use GetTokenInformation with TokenDefaultDacl to query for the pre-existing
   * TOKEN_DEFAULT_DACL structure.
   * <p/>
   * Step 2 - Use SetEntriesInAcl to build a new DACL that merges the existing DACL with the
   * new access entry.
   * <p/>
   * Step 3 - Use SetTokenInformation to set the new default DACL on the token.
   *
   * @param restrictedToken The token whose default DACL is updated.
   */
  @SuppressWarnings("all")
  private void grantUserDefaultAccess(WinNT.HANDLE restrictedToken) {
    IntByReference returnLength = new IntByReference();

    // Querying without a buffer returns the size needed for the DACL.
    boolean bSuccess = ADVAPI32.GetTokenInformation(restrictedToken, WinNT.TOKEN_INFORMATION_CLASS.TokenDefaultDacl,
        null, 0, returnLength);
    // The last error is read immediately, before another native call can overwrite it.
    int errno = Native.getLastError();
    // Any other outcome of the size query, including success with a zero-length buffer, is treated
    // as an error.
    if (!bSuccess && WinError.ERROR_INSUFFICIENT_BUFFER == errno) {

      // Size Structure for DACL that retrieved by passing {@code null} parameter above
      WinNTExt.TOKEN_DEFAULT_DACL tokenDefaultDacl = new WinNTExt.TOKEN_DEFAULT_DACL(returnLength.getValue());

      // Retrieve the current token DACL.
      bSuccess = ADVAPI32.GetTokenInformation(restrictedToken,
          WinNT.TOKEN_INFORMATION_CLASS.TokenDefaultDacl, tokenDefaultDacl,
          returnLength.getValue(), returnLength);
      if (bSuccess) {

        AccCtrlExt.EXPLICIT_ACCESS[] explicitAccess = (AccCtrlExt.EXPLICIT_ACCESS[]) new AccCtrlExt.EXPLICIT_ACCESS().toArray(1);
        explicitAccess[0].grfAccessMode = 1 /* GRANT_ACCESS */;
        explicitAccess[0].grfAccessPermissions = new WinDef.DWORD(WinNT.GENERIC_ALL);
        explicitAccess[0].grfInheritance = new WinDef.DWORD(0);

        explicitAccess[0].Trustee = new AccCtrlExt.TRUSTEE();

        // Identification strategy for the user
        explicitAccess[0].Trustee.pMultipleTrustee = Pointer.NULL;
        explicitAccess[0].Trustee.MultipleTrusteeOperation = 0;

        explicitAccess[0].Trustee.TrusteeForm = 1 /* TRUSTEE_IS_NAME */;

        explicitAccess[0].Trustee.TrusteeType = 1 /* TRUSTEE_IS_USER */;

        // CURRENT_USER is a special trustee name that Windows resolves to the current user.
        String userString = "CURRENT_USER";
        explicitAccess[0].Trustee.ptstrName =
            new Memory(Native.WCHAR_SIZE * (userString.length() + 1));
        explicitAccess[0].Trustee.ptstrName.setWideString(0, userString);

        WinNT.PACLByReference newAcl = new WinNT.PACLByReference();
        // SetEntriesInAcl returns its error code directly rather than through GetLastError, and 0
        // is ERROR_SUCCESS.
        int result = ADVAPI32.SetEntriesInAcl(explicitAccess.length, explicitAccess, tokenDefaultDacl.DefaultDacl, newAcl);
        if (0 != result) {
          throw new Win32Exception(result);
        }

        try {

          WinNTExt.TOKEN_DEFAULT_DACL tokenDaclNew = new WinNTExt.TOKEN_DEFAULT_DACL();
          tokenDaclNew.DefaultDacl = new WinNTExt.TOKEN_DEFAULT_DACL.ACLReference(newAcl.getValue().getPointer());

          // The size passed is the new ACL's AclSize plus the size of the TOKEN_DEFAULT_DACL
          // structure that points to it.
          int newSize = newAcl.getValue().AclSize + tokenDaclNew.DefaultDacl.size();
          if (!ADVAPI32.SetTokenInformation(restrictedToken, WinNT.TOKEN_INFORMATION_CLASS.TokenDefaultDacl,
              tokenDaclNew,
              new WinDef.DWORD(newSize))) {
            throw new Win32Exception(Native.getLastError());
          }
        } finally {

          // The ACL allocated by SetEntriesInAcl is freed here whether or not SetTokenInformation
          // succeeded.
          KERNEL32.LocalFree(newAcl.getValue().getPointer());
        }
      } else {
        throw new Win32Exception(Native.getLastError());
      }
    } else {
      LOGGER.error("Expected GetTokenInformation to fail with ERROR_INSUFFICIENT_BUFFER, actual error " + errno);
      throw new Win32Exception(errno);
    }
  }

  /**
   * Build a collection of SIDs from a list of RIDs. These are the only input for the
   * CreateRestrictedToken API.
   *
   * @param rids List of relative IDs of the built-in groups to be dropped.
   * @return An array of STRUCT SID_AND_ATTRIBUTES.
   */
  private WinNT.SID_AND_ATTRIBUTES[] getDomainSids(List<Integer> rids) {

    // The six-byte identifier authority is big-endian, so this is SECURITY_NT_AUTHORITY, the 5 in
    // S-1-5-....
    byte[] securityNTAuthority = {0, 0, 0, 0, 0, 5};

    WinNTExt.SID_IDENTIFIER_AUTHORITY ntAuthority = new WinNTExt.SID_IDENTIFIER_AUTHORITY();
    ntAuthority.value = securityNTAuthority;

    WinNT.SID_AND_ATTRIBUTES[] sidsAndAttributes = (WinNT.SID_AND_ATTRIBUTES[])
        new WinNT.SID_AND_ATTRIBUTES().toArray(rids.size());


    // A lambda can only capture effectively final locals, so the running index lives in an
    // AtomicInteger. Entries follow the order of rids.
    AtomicInteger idx = new AtomicInteger();
    rids.forEach(rid -> {
      WinNT.PSIDByReference psidRef = new WinNT.PSIDByReference();

      // Two subauthorities are set, the built-in domain (32) and then the RID, giving S-1-5-32-544
      // and S-1-5-32-547. The unused subauthorities stay 0.
      if (!ADVAPI32.AllocateAndInitializeSid(ntAuthority, (byte) 2,
          32 /* SECURITY_BUILTIN_DOMAIN_RID */, rid,
          0, 0, 0, 0, 0, 0, psidRef)) {
        throw new Win32Exception(Native.getLastError());
      }

      sidsAndAttributes[idx.getAndAdd(1)].Sid =
          new WinNTExt.CastablePSIDByReference(psidRef.getValue().getPointer());
    });

    return sidsAndAttributes;
  }

  /**
   * The kernel callback that is registered to invoke on process exit. When it is invoked,
   * it forwards to the user-provided {@link #m_callback}.
   */
  private class ExitCallback implements Kernel32Ext.WAITORTIMERCALLBACK {
    private final ISystemProcessCallback m_callback;

    ExitCallback(ISystemProcessCallback callback) {
      m_callback = callback;
    }

    @Override
    public void apply(Pointer lpParameter, boolean TimerOrWaitFired) {
      // The process has exited by the time this fires, so the running check in getExitCode passes.
      LOGGER.info("Process [{}] exited with code [{}].", m_processId, getExitCode());
      try {
        // The thread ID is recorded so close() can recognize and refuse a call made from inside
        // the callback. It is cleared in finally even if the callback throws.
        m_callbackThreadId = Thread.currentThread().getId();
        if (m_callback != null) {
          m_callback.callback(Win32SystemProcess.this);
        }
      } finally {
        m_callbackThreadId = null;
      }
    }
  }
}
