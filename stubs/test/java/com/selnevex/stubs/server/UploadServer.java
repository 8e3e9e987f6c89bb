// Stand-in for the log upload server (an Artifactory that takes PUT files): it stores each file PUT under
// /artifactory/ at its path in a temporary directory and answers 201. While down, it drops the connection unanswered.
package com.selnevex.stubs.server;

import com.selnevex.console.AppConsole;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UploadServer {
    private static final Path root = createRoot();
    private static volatile boolean down;

    public static void install(LocalServer server) {
        server.handle("/artifactory/", exchange -> {
            if (down || !exchange.getRequestMethod().equals("PUT")) {
                exchange.close();
                return;
            }
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            Files.createDirectories(file.getParent());
            try (InputStream body = exchange.getRequestBody()) {
                Files.copy(body, file, StandardCopyOption.REPLACE_EXISTING);
            }
            byte[] answer = ("{\"downloadUri\":\"" + server.base() + exchange.getRequestURI().getPath() + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        AppConsole.command("upload-server", "down|up: take the log upload server down or bring it back",
                args -> {
                    setDown(args.length > 0 && args[0].equals("down"));
                    System.out.println("upload server " + (down ? "down" : "up"));
                });
        AppConsole.command("uploads", "list the files the log upload server stored",
                args -> stored().forEach(path -> System.out.println(path + " " + file(path).toFile().length() + " bytes")));
    }

    public static void setDown(boolean isDown) {
        down = isDown;
    }

    /** The stored files, by their path on the server (e.g. artifactory/Android/logs/app/x.zip). */
    public static List<Path> stored() {
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(Files::isRegularFile).map(root::relativize).collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Path file(Path storedPath) {
        return root.resolve(storedPath);
    }

    private static Path createRoot() {
        try {
            return Files.createTempDirectory("lpvr-uploads");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
