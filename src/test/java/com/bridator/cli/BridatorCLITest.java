package com.bridator.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bridator.cli.utils.DefaultSystemWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.ProcessingException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the shell as Bootstrap joins it, against the stand-in server of stubs/. */
class BridatorCLITest {

    static final Pattern PS_LINE = Pattern.compile("([0-9a-f-]{36})     ([0-9a-f-]{36}) \\((.*)\\) (\\w+)");

    static Process server;
    static int port;

    @TempDir
    Path dir;

    /** A terminal: lines the test types, text the shell prints, the status it exits with. */
    static class Terminal extends DefaultSystemWrapper {
        final BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        final StringBuffer printed = new StringBuffer();
        volatile Integer exitStatus;

        @Override
        public String readLine(String prompt) {
            try { return typed.take(); } catch (InterruptedException e) { return "quit"; }
        }

        @Override
        public void println(String str) { printed.append(str).append('\n'); }

        @Override
        public PrintStream out() {
            return new PrintStream(new OutputStream() {
                @Override
                public void write(int b) { printed.append((char) b); }
            });
        }

        @Override
        public void exit(int statusCode) { exitStatus = statusCode; }

        String text() { return printed.toString().replaceAll("\u001B\\[\\d+m", ""); }
    }

    @BeforeAll
    static void startServer() throws IOException {
        port = freePort();
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/BridatorServer.java", String.valueOf(port), "dev,prod").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.contains("listening on")) { }
        assertTrue(line != null, "the stand-in server did not start");
    }

    @AfterAll
    static void stopServer() { server.destroy(); }

    @AfterEach
    void reset() {
        BridatorCLI.destroy();
        BridatorREPL.destroy();
        BridatorCLI.inetAddrIdx = -1;
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    static InetSocketAddress local(int port) { return new InetSocketAddress("127.0.0.1", port); }

    static Terminal start(Terminal t, InetSocketAddress... addrs) {
        Thread main = new Thread(() -> {
            try { BridatorCLI.getInstance(t, addrs).run(); } catch (IOException e) { }
        });
        main.setDaemon(true);
        main.start();
        return t;
    }

    static Terminal connected() { return connected(new Terminal(), local(port)); }

    /** Starts the shell and waits for its prompt, so that it has taken the REPL before the next one starts. */
    static Terminal connected(Terminal t, InetSocketAddress... addrs) {
        start(t, addrs);
        await(() -> t.text().contains("Type \"help\" for commands."));
        return t;
    }

    static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) { return true; }
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        return condition.getAsBoolean();
    }

    static void await(BooleanSupplier condition) {
        assertTrue(waitFor(condition, 10000), "timed out");
    }

    /** Types a line and returns what the shell prints for it, once that holds the expected text. */
    static String type(Terminal t, String line, String expected) {
        int from = t.text().length();
        t.typed.add(line);
        await(() -> t.text().substring(from).contains(expected));
        return t.text().substring(from);
    }

    String importApp(Terminal t, String name) throws IOException {
        Path file = Files.writeString(dir.resolve(name + ".java"), "class " + name + " {}");
        String out = type(t, "import " + file, " (" + name + ")");
        return out.substring(0, out.indexOf(" ("));
    }

    /** Instance id to status, from ps, for the instances of the given application ("" for all). */
    static Map<String, String> instances(Terminal t, String appId) {
        Map<String, String> found = new LinkedHashMap<>();
        Matcher m = PS_LINE.matcher(type(t, "ps", "Instances:"));
        while (m.find()) {
            if (m.group(2).contains(appId)) { found.put(m.group(1), m.group(4)); }
        }
        return found;
    }

    @Test
    void startConnectsToTheFirstServerThatAnswers() throws IOException {
        assertTrue(connected().text().contains("Connected to bridaTor Server v.0.1-stand-in at 127.0.0.1:" + port));
        reset();

        int none = freePort();
        assertTrue(connected(new Terminal(), local(none), local(port)).text()
                .contains("Connected to bridaTor Server v.0.1-stand-in at 127.0.0.1:" + port));
        reset();

        assertTrue(connected(new Terminal(), new InetSocketAddress("localhost", port)).text()
                .contains("Connected to bridaTor Server v.0.1-stand-in at localhost:" + port));
        reset();

        Terminal noVersion = connected(new Terminal() {
            @Override
            public <T> T httpGet(String path, Map<String, Object[]> params, Class<T> clz) {
                if (path.equals("/r/version")) { throw new ProcessingException("no version"); }
                return super.httpGet(path, params, clz);
            }
        }, local(port));
        assertTrue(noVersion.text().contains("Connected to bridaTor Server v.unknown at 127.0.0.1:" + port));
        reset();

        Terminal down = start(new Terminal(), local(none));
        await(() -> down.exitStatus != null);
        assertEquals(1, down.exitStatus);
        assertTrue(down.text().contains("No bridaTor server available at 127.0.0.1:" + none));
    }

    @Test
    void helpListsCommandsAndDetails() {
        Terminal t = connected();
        List<String> names = Arrays.asList(type(t, "help", "Available commands:").replace(" ", "").split("\n"));
        assertTrue(names.containsAll(List.of(
                "help", "ls", "import", "run", "ps", "pause", "resume", "kill", "attach", "quit")));
        assertFalse(names.contains("q") || names.contains("nodestat"));
        assertTrue(type(t, "help run", "Command: run").contains("Launches a new instance"));
        type(t, "run -h", "Usage: run applicationId <environmentId>");
        type(t, "launch", "Syntax error. Type \"help\" for commands.");
    }

    @Test
    void importSendsTheFileAsTyped() throws IOException {
        Terminal t = connected();
        Path source = Files.writeString(dir.resolve("Hello.java"), "class Hello {}");
        Path object = Files.write(dir.resolve("App.obj"), new byte[] { 0, 1, 2 });
        assertTrue(type(t, "import " + source, "(Hello)").matches("(?s)[0-9a-f-]{36} \\(Hello\\)\n"));
        assertTrue(type(t, "import -o " + object, "(App)").matches("(?s)[0-9a-f-]{36} \\(App\\)\n"));
        type(t, "import " + dir.resolve("Missing.java"), "File not found: " + dir.resolve("Missing.java"));
        assertTrue(type(t, "import --zip " + source, "Usage: import <flags> filename")
                .contains("Syntax error. Type \"help import\" for detailed usage."));
    }

    @Test
    void lsListsEnvironmentsAndApplications() throws IOException {
        Terminal t = connected();
        String appId = importApp(t, "Lister");
        String all = type(t, "ls", "Applications:");
        assertTrue(all.contains("     dev\n") && all.contains("     prod\n") && all.contains(appId + "     Lister\n"));
        String envs = type(t, "ls --env", "Environments:");
        assertTrue(envs.contains("     dev\n") && !envs.contains("Applications:"));
        String apps = type(t, "ls --app", "Applications:");
        assertTrue(apps.contains(appId + "     Lister\n") && !apps.contains("Environments:"));
    }

    @Test
    void runAndControlInstances() throws IOException {
        Terminal t = connected();
        String appId = importApp(t, "Worker");
        Matcher env = Pattern.compile("([0-9a-f-]{36})     prod").matcher(type(t, "ls --env", "prod"));
        assertTrue(env.find());
        type(t, "run " + appId, "Started Worker");
        type(t, "run " + appId + " " + env.group(1), "Started Worker");
        Map<String, String> started = instances(t, appId);
        assertEquals(2, started.size());
        String id = started.keySet().iterator().next();

        type(t, "pause " + id, "Paused Worker instance " + id);
        assertEquals("PAUSED", instances(t, appId).get(id));
        type(t, "resume " + id, "Resumed Worker instance " + id);
        assertEquals("RUNNING", instances(t, appId).get(id));
        type(t, "kill " + id, "Killed Worker instance " + id);
        assertFalse(instances(t, appId).containsKey(id));

        type(t, "kill " + id, "Error: ");
        type(t, "pause 42", "Usage: pause instanceId");
        type(t, "run " + UUID.randomUUID(), "Error: ");
    }

    @Test
    void attachPrintsTheInstanceOutputUntilDetached() throws IOException {
        Terminal t = connected();
        String appId = importApp(t, "Talker");
        type(t, "run " + appId, "Started Talker");
        String id = instances(t, appId).keySet().iterator().next();

        int attached = t.text().length();
        type(t, "attach " + id, "Attached to instance " + id);
        await(() -> t.text().indexOf("Talker: line", attached) >= 0);
        t.typed.add("q");
        type(t, "ps", "Instances:");
        int detached = t.text().length();
        assertFalse(waitFor(() -> t.text().indexOf("Talker: line", detached) >= 0, 2500));
        type(t, "q", "Usage: q (only valid when attached to an instance)");
    }

    @Test
    void nodestatTellsIdleFromActive() throws IOException {
        Terminal t = connected();
        for (String id : instances(t, "").keySet()) { type(t, "kill " + id, "Killed"); }
        assertTrue(type(t, "nodestat", "Nodes:").contains(" - IDLE\n"));
        type(t, "run " + importApp(t, "Busy"), "Started Busy");
        assertTrue(type(t, "nodestat", "Nodes:").contains(" - ACTIVE\n"));
    }

    @Test
    void quitExitsWithStatusZero() {
        Terminal t = connected();
        t.typed.add("quit");
        await(() -> t.exitStatus != null);
        assertEquals(0, t.exitStatus);
    }
}
