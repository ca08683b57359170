/*
 * Checks the argument handling of Win32SystemProcessFactory. Off Windows, both newInstance
 * overloads must throw IllegalStateException. On Windows, an empty app name, command line or
 * working directory must give IllegalArgumentException, and a directory that does not exist must
 * give FileNotFoundException.
 */
package com.elverel.process.win32;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.process.ISystemProcessCallback;
import com.elverel.process.ProcessEnvironmentBuilder;

import java.io.FileNotFoundException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;

class Win32SystemProcessFactoryTest {
  private final Win32SystemProcessFactory m_factory = new Win32SystemProcessFactory();

  @Test
  @DisabledOnOs(OS.WINDOWS)
  void refusesOffWindowsBeforeLookingAtArguments() {
    // Passing only nulls shows the platform check runs first: a null argument could otherwise only
    // be refused as an argument.
    assertThrows(IllegalStateException.class,
        () -> m_factory.newInstance(null, null, null, null, null, null, true));
    // The six-argument restricted overload must refuse in the same way.
    assertThrows(IllegalStateException.class,
        () -> m_factory.newInstance(null, null, null, null, null, null));
  }

  @Test
  @EnabledOnOs(OS.WINDOWS)
  void refusesEmptyArgumentsAndMissingWorkingDirectory() {
    ISystemProcessCallback callback = new ISystemProcessCallback.NoopCallback();
    ProcessEnvironmentBuilder environment = new ProcessEnvironmentBuilder();
    assertThrows(IllegalArgumentException.class,
        () -> m_factory.newInstance("", "cmd /c exit 0", ".", null, callback, environment));
    assertThrows(IllegalArgumentException.class,
        () -> m_factory.newInstance("test", "", ".", null, callback, environment));
    assertThrows(IllegalArgumentException.class,
        () -> m_factory.newInstance("test", "cmd /c exit 0", "", null, callback, environment));
    // A non-empty path that names no directory falls to the existence check instead of the
    // emptiness check, so it gives FileNotFoundException.
    assertThrows(FileNotFoundException.class,
        () -> m_factory.newInstance("test", "cmd /c exit 0", "no-such-directory", null, callback,
            environment));
  }
}
