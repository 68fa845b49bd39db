/*
 * Integration tests that run the updater in its own JVM inside a temporary folder. The JVM is
 * pointed by system property at an in-process HTTP server that serves files from
 * stubs/update-server. Its PATH puts wrapper scripts for net and taskkill first, and these
 * delegate to stubs in stubs/bin. Each test seeds the folder, runs the process, then checks the
 * console output, the files written and the service commands read back from services.log. One
 * server is started before all tests and stopped after them.
 */
package obsalia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the updater as its users do: in a folder of its own, with the update server stand-in on loopback. */
class ObsaliaTest
{
    static final Path SERVER = Path.of("stubs/update-server").toAbsolutePath();
    static final Path BUILD = SERVER.resolve("update/erobo");
    static HttpServer server;
    @TempDir
    static Path slowBin;

    @BeforeAll
    static void startServer() throws Exception
    {
        // Service control that takes a while to stop, as the real one does
        for (String name : List.of("net", "taskkill")) {
            // The script sleeps before a stop but not before start, then execs the stub with the
            // same arguments (1 s for net, 0.5 s for taskkill).
            Files.writeString(slowBin.resolve(name), "#!/bin/sh\n[ \"$1\" = start ] || sleep "
                + (name.equals("net") ? "1" : "0.5") + "\nexec "
                + Path.of("stubs/bin", name).toAbsolutePath() + " \"$@\"\n");
            // Without the execute bit the PATH lookup could not run the script.
            slowBin.resolve(name).toFile().setExecutable(true);
        }
        // Port 0 lets the system pick a free port, which run reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path without its leading slash is resolved against SERVER, so
            // /update/erobo/x reads stubs/update-server/update/erobo/x.
            byte[] body = Files.readAllBytes(SERVER.resolve(exchange.getRequestURI().getPath().substring(1)));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer()
    {
        server.stop(0);
    }

    static String run(Path folder) throws Exception
    {
        // Uses the test's own JDK and the classes in target/classes, so the main code must be
        // compiled first.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dobsalia.url=127.0.0.1:" + server.getAddress().getPort(),
            "-cp", Path.of("target/classes").toAbsolutePath().toString(), "obsalia.Obsalia");
        // Merging stderr lets tests find exception names such as FileNotFoundException in the
        // returned text.
        builder.directory(folder.toFile()).redirectErrorStream(true);
        builder.environment().put("PATH", slowBin + File.pathSeparator + System.getenv("PATH"));
        Process process = builder.start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }

    static List<String> list(Path folder) throws Exception
    {
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(file -> file.getFileName().toString()).sorted().toList();
        }
    }

    static List<String> serviceCalls(Path folder) throws Exception
    {
        Path log = folder.resolve("services.log");
        // Polls up to 50 times at 100 ms, about five seconds, for three logged calls, then returns
        // whatever lines exist.
        for (int i = 0; i < 50 && (!Files.exists(log) || Files.readAllLines(log).size() < 3); i++) {
            Thread.sleep(100);
        }
        return Files.readAllLines(log);
    }

    @Test
    void firstRunUpdatesAndSecondRunFindsNoUpdate(@TempDir Path folder) throws Exception
    {
        Files.writeString(folder.resolve("build.txt"), "erobo\n");
        assertTrue(run(folder).contains("Atualiza"));
        try (Stream<Path> served = Files.walk(BUILD)) {
            for (Path file : served.filter(Files::isRegularFile).toList()) {
                // Files are matched by file name alone and compared trimmed, so served subfolders
                // are expected flattened into the folder.
                assertEquals(Files.readString(file).trim(), Files.readString(folder.resolve(file.getFileName())).trim());
            }
        }
        assertEquals(List.of("net stop EROBO", "taskkill /IM prunsrv.exe /F", "net start EROBO"), serviceCalls(folder));

        // Keeping only build.txt and version.txt shows whether the second run writes anything.
        for (String name : list(folder)) {
            if (!name.equals("build.txt") && !name.equals("version.txt")) {
                Files.delete(folder.resolve(name));
            }
        }
        assertTrue(run(folder).contains("Nenhuma atualiza"));
        assertEquals(List.of("build.txt", "version.txt"), list(folder));
        // The stored version must be exactly 1.5, with no trailing newline.
        assertEquals("1.5", Files.readString(folder.resolve("version.txt")));
    }

    @Test
    void failedWriteStillStartsTheServiceAgain(@TempDir Path folder) throws Exception
    {
        Files.writeString(folder.resolve("build.txt"), "erobo\n");
        // A directory named icone.gif makes writing that file fail, yet the stop, kill and start
        // sequence must still be logged.
        Files.createDirectory(folder.resolve("icone.gif"));
        assertTrue(run(folder).contains("FileNotFoundException"));
        assertEquals(List.of("net stop EROBO", "taskkill /IM prunsrv.exe /F", "net start EROBO"), serviceCalls(folder));
    }

    @Test
    void withoutBuildFileNothingIsWritten(@TempDir Path folder) throws Exception
    {
        // With no build.txt the run reports FileNotFoundException and the folder stays empty.
        assertTrue(run(folder).contains("FileNotFoundException"));
        assertEquals(List.of(), list(folder));
    }
}
