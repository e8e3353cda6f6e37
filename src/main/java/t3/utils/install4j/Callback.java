/*
 * Adapts install4j's launcher callback to two supplied actions: exited hands the exit value to the
 * Consumer, and prepareShutdown runs the Runnable.
 */
package t3.utils.install4j;

import com.install4j.api.launcher.ApplicationLauncher;

import java.util.function.Consumer;

import app.utils.Marker;

public class Callback implements ApplicationLauncher.Callback, Marker {

    private Consumer exited;
    private Runnable prepareShutdown;

    public Callback(Consumer exited, Runnable prepareShutdown) {
        this.exited = exited;
        this.prepareShutdown = prepareShutdown;
    }

    @Override
    public void exited(int exitValue) {
        // The int exit value is boxed to an Integer for the raw Consumer.
        exited.accept(exitValue);
    }

    @Override
    public void prepareShutdown() {
        prepareShutdown.run();
    }
}
