import com.elverel.process.ISystemProcess;
import com.elverel.process.ProcessEnvironmentBuilder;
import com.elverel.process.win32.Win32SystemProcessFactory;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Runs a command line in a new job, with its stdout and stderr in a file, and prints its exit code.
 * Usage: RunCommand working-directory output-file command-line...
 */
public class RunCommand {
  public static void main(String[] args) throws Exception {
    if (args.length < 3) {
      System.err.println("Usage: RunCommand working-directory output-file command-line...");
      System.exit(2);
    }
    String commandLine = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
    CountDownLatch reported = new CountDownLatch(1);
    try (ISystemProcess process = new Win32SystemProcessFactory().newInstance("RunCommand",
        commandLine, args[0], args[1], exited -> {
          System.out.println("Exit code: " + exited.getExitCode());
          reported.countDown();
        }, new ProcessEnvironmentBuilder(), true)) {
      process.start();
      process.waitForExit();
      // The callback runs on another thread; closing before it ends would unregister it.
      reported.await();
    } catch (IllegalStateException ex) {
      System.out.println("Refused: " + ex.getMessage());
    }
  }
}
