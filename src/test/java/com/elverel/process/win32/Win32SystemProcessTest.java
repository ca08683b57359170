/*
 * Drives Win32SystemProcess end to end on Windows through the factory. Each test spawns a real
 * child in a temporary working directory, starts it, and checks exit codes, output redirection,
 * environment, exit callbacks, waits, and stopping by terminate, by ID, by close and by
 * Ctrl-Break, plus lookup by name. The waiting children run waitfor with a unique signal name, so
 * they stay up to a minute until stopped.
 */
package com.elverel.process.win32;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.process.ISystemProcess;
import com.elverel.process.ISystemProcessCallback;
import com.elverel.process.ProcessEnvironmentBuilder;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

/**
 * The process jobs, through the factory as a caller uses it.
 */
@EnabledOnOs(OS.WINDOWS)
class Win32SystemProcessTest {
  private final Win32SystemProcessFactory m_factory = new Win32SystemProcessFactory();

  @TempDir
  Path m_directory;

  private ISystemProcess spawn(String commandLine, ISystemProcessCallback callback)
      throws FileNotFoundException {
    // Passes no output file, so nothing is redirected, and an empty environment, so the child
    // inherits this JVM's; it runs unrestricted.
    return m_factory.newInstance("test", commandLine, m_directory.toString(), null, callback,
        new ProcessEnvironmentBuilder(), true);
  }

  /** Starts a console child that runs for a minute unless it is stopped. */
  private ISystemProcess startWaiting() throws FileNotFoundException {
    // System.nanoTime makes the signal name unique, so no other waitfor signal can end this child
    // early.
    ISystemProcess process = spawn("waitfor /t 60 ElverelTest" + System.nanoTime(),
        new ISystemProcessCallback.NoopCallback());
    process.start();
    return process;
  }

  @Test
  void spawnsWithOutputFileAndEnvironmentThenReportsTheExit() throws Exception {
    Path output = m_directory.resolve("output.txt");
    CountDownLatch exited = new CountDownLatch(1);
    // cmd expands %GREETING% from the environment built here, and & chains exit 3, giving a known
    // nonzero exit code.
    try (ISystemProcess process = m_factory.newInstance("test", "cmd /c echo %GREETING%& exit 3",
        m_directory.toString(), output.toString(), exitedProcess -> exited.countDown(),
        new ProcessEnvironmentBuilder().put("GREETING", "hello"), true)) {
      process.start();
      assertTrue(process.waitForExit(10000));
      assertEquals(3, process.getExitCode());
      // The exit callback is not tied to the return of waitForExit, so the test waits on the
      // latch.
      assertTrue(exited.await(10, TimeUnit.SECONDS));
    }
    // The file holds the redirected stdout, so finding the value shows both the redirect and the
    // environment reached the child.
    assertTrue(Files.readString(output).contains("hello"));
  }

  @Test
  void spawnsRestricted() throws Exception {
    // The six-argument overload spawns with a restricted token; exit code 0 shows cmd still ran
    // under it.
    try (ISystemProcess process = m_factory.newInstance("test", "cmd /c exit 0",
        m_directory.toString(), null, new ISystemProcessCallback.NoopCallback(),
        new ProcessEnvironmentBuilder())) {
      process.start();
      assertTrue(process.waitForExit(10000));
      assertEquals(0, process.getExitCode());
    }
  }

  @Test
  void secondExitCallbackReplacesTheFirstAndCannotClose() throws Exception {
    AtomicBoolean firstCalled = new AtomicBoolean();
    AtomicReference<IllegalStateException> closeRefused = new AtomicReference<>();
    CountDownLatch exited = new CountDownLatch(1);
    try (ISystemProcess process = spawn("cmd /c exit 0", exitedProcess -> firstCalled.set(true))) {
      // Set before start, this replaces the first callback; it tries to close its own process,
      // which must throw IllegalStateException.
      process.setExitCallback(exitedProcess -> {
        try {
          exitedProcess.close();
        } catch (IllegalStateException ex) {
          closeRefused.set(ex);
        }
        exited.countDown();
      });
      process.start();
      assertTrue(exited.await(10, TimeUnit.SECONDS));
    }
    assertFalse(firstCalled.get());
    assertNotNull(closeRefused.get());
  }

  @Test
  void waitsAndAnswersThenTerminates() throws Exception {
    try (ISystemProcess process = startWaiting()) {
      assertTrue(process.getProcessId() > 0);
      // A 100 ms wait on a one-minute child times out, and getExitCode must throw while the child
      // runs.
      assertFalse(process.waitForExit(100));
      assertTrue(process.isRunning());
      assertThrows(IllegalStateException.class, process::getExitCode);
      process.terminate();
      assertTrue(process.waitForExit());
      assertFalse(process.isRunning());
      // The test expects -1 as the exit code after terminate.
      assertEquals(-1, process.getExitCode());
    }
  }

  @Test
  void stopsByIdAndByClose() throws Exception {
    try (ISystemProcess process = startWaiting()) {
      // Kills by ID only; the original wrapper must still see the exit.
      m_factory.terminateProcessById(process.getProcessId());
      assertTrue(process.waitForExit(10000));
    }
    // Left out of try-with-resources because the block closes it; the watcher opened by ID shows
    // that closing the spawned process ends the child.
    ISystemProcess closed = startWaiting();
    try (ISystemProcess watcher = m_factory.getProcessById(closed.getProcessId())) {
      closed.close();
      assertTrue(watcher.waitForExit(10000));
    }
  }

  @Test
  void ctrlBreakEndsAConsoleChild() throws Exception {
    try (ISystemProcess process = startWaiting()) {
      // waitfor is a console child, so a Ctrl-Break sent to its process group ends it.
      process.sendCtrlBreak();
      assertTrue(process.waitForExit(10000));
    }
  }

  @Test
  void findsAndKillsARunningProcess() throws Exception {
    try (ISystemProcess process = startWaiting()) {
      // Names match regardless of case, so the upper-case name finds the waitfor child.
      assertTrue(m_factory.retrieveProcessIdsByName("WAITFOR.EXE").contains(process.getProcessId()));
      // A null name returns all IDs, which includes this JVM's own.
      assertTrue(m_factory.retrieveProcessIdsByName(null).contains(m_factory.getCurrentProcessId()));
      // System (ID 4) follows the longer "[System Process]" (ID 0) in every snapshot.
      assertTrue(m_factory.retrieveProcessIdsByName("System").contains(4));
      try (ISystemProcess found = m_factory.getProcessById(process.getProcessId())) {
        assertTrue(found.isRunning());
        found.terminate();
        // isRunning is checked right after terminate with no wait, so the test relies on terminate
        // returning only once the child has ended.
        assertFalse(found.isRunning());
      }
    }
  }
}
