/*
 * Creates, looks up and terminates Windows processes by delegating to Win32SystemProcess.
 * Launching first checks that the host is Windows and that the launch arguments are present, then
 * builds the process object and attaches the exit callback. The shorter launch overload forwards
 * with unrestricted set to false. Lookups by id or name are passed straight to Win32SystemProcess,
 * as is the current id.
 */
package com.elverel.process.win32;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.sun.jna.Platform;
import com.elverel.process.AbstractSystemProcessFactory;
import com.elverel.process.ISystemProcess;
import com.elverel.process.ISystemProcessCallback;
import com.elverel.process.ProcessEnvironmentBuilder;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
* Implements {@link com.elverel.process.ISystemProcessFactory}.
* Should only be used on the Windows platform.
*/
public final class Win32SystemProcessFactory extends AbstractSystemProcessFactory {
    @Override
    public ISystemProcess newInstance(
        String appName,
        String commandLine,
        String workingDirectory,
        String outputFileName,
        ISystemProcessCallback onExitCallback,
        ProcessEnvironmentBuilder environmentVars,
        Boolean unrestricted)
        throws FileNotFoundException
    {
        // This throws IllegalStateException on a non-Windows host before any argument is examined.
        Preconditions.checkState(Platform.isWindows(), "Win32SystemProcessFactory only works on Windows.");
        // Each check rejects both null and empty strings with IllegalArgumentException;
        // outputFileName, the callback and environmentVars are not checked here.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(appName));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(commandLine));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(workingDirectory));

        // A missing working directory fails here with a FileNotFoundException naming the path,
        // before any process is created.
        if (!Files.exists(Paths.get(workingDirectory))) {
            throw new FileNotFoundException(workingDirectory);
        }

        ISystemProcess process = new Win32SystemProcess(
            appName,
            commandLine,
            workingDirectory,
            outputFileName,
            environmentVars,
            unrestricted);

        // The exit callback is attached after construction and is passed through without a null
        // check.
        process.setExitCallback(onExitCallback);
        return process;
    }

    @Override
    public ISystemProcess newInstance(
        String appName,
        String commandLine,
        String workingDirectory,
        String outputFileName,
        ISystemProcessCallback onExitCallback,
        ProcessEnvironmentBuilder environmentVars)
        throws FileNotFoundException
    {
        return newInstance(
            appName,
            commandLine,
            workingDirectory,
            outputFileName,
            onExitCallback,
            environmentVars,
            false);
    }

    @Override
    public ISystemProcess getProcessById(int processId) {
        return new Win32SystemProcess(processId);
    }

    @Override
    public int getCurrentProcessId() {
        return Win32SystemProcess.getCurrentProcessId();
    }

    @Override
    public void terminateProcessById(int processId) {
        // The try-with-resources block closes the object obtained for the id once terminate
        // returns or throws.
        try (ISystemProcess process = getProcessById(processId)) {
            process.terminate();
        }
    }

    @Override
    public List<Integer> retrieveProcessIdsByName(String processName) {
        return Win32SystemProcess.retrieveProcessIdsByName(processName);
    }
}
