/*
 * Wraps a started operating-system process for a MongoTool. The constructor starts the process
 * from a ProcessBuilder, keeps an immutable copy of its command, and launches a background task
 * that waits for exit and then runs the registered exit callbacks. The stream helpers are set up
 * lazily: initStreams must be called before getStdinWriter, getStdoutReader or getOutputExecutor
 * return non-null values. Destruction, liveness and raw stream access pass straight through to the
 * Process.
 */
package app.mongo.tools;

import com.google.common.collect.ImmutableList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import app.utils.BackgroundTask;

public class ToolProcess {
    protected final List exitCallbacks = new ArrayList<>();
    private final MongoTool tool;
    protected final List command;
    protected final Process process;
    private final BackgroundTask terminationThread;
    protected PrintWriter stdinWriter;
    protected BufferedReader stdoutReader;
    protected ExecutorService outputExecutor;

    /**
     * If start fails, the IOException becomes a MongoToolException naming the tool's path, and no
     * termination task is created; the tool field is assigned first so that getExecutablePath
     * works in that message.
     */
    ToolProcess(MongoTool tool, ProcessBuilder pb) throws MongoToolException {
        this.tool = tool;
        try {
            this.process = pb.start();
        } catch (IOException e) {
            throw new MongoToolException("Error starting " + getExecutablePath() + ": " + e.getMessage(), e);
        }
        this.command = ImmutableList.copyOf(pb.command());
        this.terminationThread = new BackgroundTask(this::awaitTermination,
                                                    getClass().getSimpleName() + "::terminationListener:" + this.command.get(0));
        terminationThread.start();
        Logger.debug("Started mongo tool:\n{0}\n", String.join("\n\t", pb.command()));
    }

    public void initStreams() {
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(getOutputStream(), StandardCharsets.UTF_8);
        // Autoflush is on, so each println reaches the process's stdin without an explicit flush.
        this.stdinWriter = new PrintWriter(outputStreamWriter, true);
        InputStreamReader inputStreamReader = new InputStreamReader(getInputStream(), StandardCharsets.UTF_8);
        this.stdoutReader = new BufferedReader(inputStreamReader, 128 * 1024);
        this.outputExecutor = Executors.newCachedThreadPool(BackgroundTask.newThreadFactory("shell_output_reader"));
    }

    public PrintWriter getStdinWriter() {
        return stdinWriter;
    }

    public BufferedReader getStdoutReader() {
        return stdoutReader;
    }

    public ExecutorService getOutputExecutor() {
        return outputExecutor;
    }
    
    public void destroy() { process.destroy(); }
    
    public boolean isAlive() {
        return process.isAlive();
    }
    
    /**
     * This method checks liveness and adds the callback under the same lock that awaitTermination
     * holds while it runs the callbacks. A callback registered while the process lives is
     * therefore run after exit, and one registered after exit starts at once on its own background
     * task.
     */
    public void onExit(Runnable callback)  {
        synchronized (this.exitCallbacks) {
            if (this.process.isAlive()) {
                this.exitCallbacks.add(callback);
            } else {
                new BackgroundTask(callback, "::terminationListener_alreadyDead").start();
            }
        }
    }

    /**
     * Interrupts are ignored and the wait is retried, so this task ends only once the process
     * exits. Callbacks then run in registration order on this thread, and an exception from one is
     * logged without stopping the others.
     */
    private void awaitTermination() {
        while (true) {
            int status;
            try {
                status = process.waitFor();
            } catch (InterruptedException e) {
                continue;
            }

            Logger.debug("Process {0} with exit code {1}", this.command, status);
            synchronized (exitCallbacks) {
                exitCallbacks.forEach((Consumer<Runnable>) callback -> {
                    try {
                        callback.run();
                    } catch (Exception e) {
                        Logger.warn(e);
                    }
                });
            }
            return;
        }
    }

    public InputStream getInputStream() {
        return process.getInputStream();
    }

    public OutputStream getOutputStream() {
        return process.getOutputStream();
    }

    public InputStream getErrorStream() {
        return process.getErrorStream();
    }
    
    public List getCommand() {
        return this.command;
    }

    /**
     * MongoTool.detectVersion calls this once a version line has been read, so the process does
     * not stay alive after that.
     */
    public void destroyForcibly() {
        process.destroyForcibly();
    }

    public Path getExecutablePath() {
        return tool.getExecutablePath();
    }
}
