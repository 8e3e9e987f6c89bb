// Stand-in for the mail-job server (a build server job that sends the feedback e-mail): it keeps each form POSTed
// to the job's build path and answers 201.
package com.selnevex.stubs.server;

import com.selnevex.console.AppConsole;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MailJobServer {
    private static final List<Map<String, String>> forms = new CopyOnWriteArrayList<>();

    public static void install(LocalServer server) {
        server.handle("/view/android_build/job/android_send_email/build", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Map<String, String> form = new LinkedHashMap<>();
            for (String field : body.split("&")) {
                int eq = field.indexOf('=');
                form.put(URLDecoder.decode(eq < 0 ? field : field.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
            }
            forms.add(form);
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        AppConsole.command("mail-jobs", "print the forms the mail-job server received",
                args -> forms.forEach(System.out::println));
    }

    public static List<Map<String, String>> forms() {
        return new ArrayList<>(forms);
    }
}
