package com.elverel.process.win32;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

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
    assumeTrue(JobObjectManager.areNestedJobsSupported(), "Windows 7 has no nested jobs");
    // The test JVM is put in a job first, so the new job nests in it. That job's handle stays open
    // until the JVM exits, as closing it would end the JVM.
    if (!JobObjectManager.isInJob()) {
      assertTrue(JobObjectManager.assignProcessToNewJob("outer").isValid());
    }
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
