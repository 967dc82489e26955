/*
 * Launches stubs/EsaDevice.java with this JVM's java launcher, prefixed by ip netns exec when a
 * namespace is given. The constructor blocks until the child prints a line containing " listening
 * on ". A daemon thread keeps reading the merged stdout and stderr into a list, and output joins
 * that list under the same lock. close destroys the process and waits for it to end.
 */
package jalmera;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the stand-in device, stubs/EsaDevice.java, as its own process for a test, optionally in
 * one of the project's network namespaces, and keeps the lines it prints.
 */
public class StandIn implements AutoCloseable {
    private final Process process;
    private final List<String> lines = new ArrayList<>();

    public StandIn(String namespace, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        if (namespace != null)
            command.addAll(Arrays.asList("ip", "netns", "exec", namespace));
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.add("stubs/EsaDevice.java");
        command.addAll(Arrays.asList(args));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();

        CountDownLatch listening = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // Reading goes on after startup, so the child's output pipe keeps draining and
                // later lines still reach output.
                for (String line; (line = in.readLine()) != null;) {
                    synchronized (lines) {
                        lines.add(line);
                    }
                    if (line.contains(" listening on "))
                        listening.countDown();
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so a reader blocked in readLine does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // After 60 seconds without the line, the child is killed and the failure carries
        // everything it printed.
        if (!listening.await(60, TimeUnit.SECONDS)) {
            close();
            throw new AssertionError("stand-in did not start: " + output());
        }
    }

    public String output() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
