package com.elverel.process.win32;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.elverel.jna.win32.AutoCloseableHandle;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;

@EnabledOnOs(OS.WINDOWS)
class JobObjectManagerTest {

  @Test
  void closingTheNewJobKillsItsProcess() throws Exception {
    assumeFalse(JobObjectManager.isInJob(), "job creation is skipped inside a job");
    Process child = new ProcessBuilder("waitfor", "/t", "60", "ElverelJobTest" + System.nanoTime())
        .start();
    try (AutoCloseableHandle process = AutoCloseableHandle.newInstanceFromApiCall(
        Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_ALL_ACCESS, false, (int) child.pid()))) {
      AutoCloseableHandle job = JobObjectManager.assignProcessToNewJob("test", process);
      assertTrue(job.isValid());
      job.close();
      assertTrue(child.waitFor(10, TimeUnit.SECONDS));
    } finally {
      child.destroy();
    }
  }
}
