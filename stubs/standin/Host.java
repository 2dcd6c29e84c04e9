// Stand-in host launcher: starts the stand-in server with the three mods and reads console lines (see README).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class Host {
    private final Object engine;
    private final Method run;
    private final Method stopped;

    private Host(Object engine) throws ReflectiveOperationException {
        this.engine = engine;
        this.run = engine.getClass().getMethod("run", String.class);
        this.stopped = engine.getClass().getMethod("stopped");
    }

    /**
     * Starts a server on {@code gameDir} in a class loader of its own, so that every start (a restart too) begins
     * with fresh static state, as a new game process would.
     */
    public static Host start(Path gameDir) {
        try {
            List<URL> urls = new ArrayList<>();
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                if (!entry.isEmpty()) urls.add(Path.of(entry).toUri().toURL());
            }
            ClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader());
            Thread.currentThread().setContextClassLoader(loader);
            Class<?> type = Class.forName("standin.Engine", true, loader);
            return new Host(type.getConstructor(Path.class).newInstance(gameDir));
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new IllegalStateException("Cannot start the stand-in host", e);
        }
    }

    /** Carries out one console line and returns the lines it printed. */
    @SuppressWarnings("unchecked")
    public List<String> run(String line) {
        try {
            return (List<String>) run.invoke(engine, line);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Carries out several console lines and returns all the lines they printed. */
    public List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(run(line));
        return out;
    }

    public boolean stopped() {
        try {
            return (boolean) stopped.invoke(engine);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The program's start: {@code standin.Host [gameDir]}, console lines on standard input. */
    public static void main(String[] args) throws Exception {
        Engine engine = new Engine(Path.of(args.length > 0 ? args[0] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!engine.stopped() && (line = in.readLine()) != null) engine.run(line);
        if (!engine.stopped()) engine.run("stop");
        System.exit(0);
    }
}
