// Stand-in for the music services' stream hosts: GET/HEAD /media/<name>-<seconds>.mp3 serves an MP3
// stream (silent 128 kbit/s frames) that plays that many seconds; any other name is not found. The console's
// `media` command gives such a URL.
package com.selnevex.stubs.server;

import com.selnevex.console.AppConsole;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaHost {
    private static final Pattern NAME = Pattern.compile("/media/[\\w.]+-(\\d+)\\.mp3");

    public static void install(LocalServer s) {
        s.handle("/media/", MediaHost::serve);
        AppConsole.command("media", "media NAME SECONDS  — the URL of a stream on the music host that plays that long", a ->
                System.out.println("media " + url(a[0], Integer.parseInt(a[1]))));
    }

    /** The URL of a stream on this host that plays the given seconds. */
    public static String url(String name, int seconds) {
        return LocalServer.get().base() + "/media/" + name + "-" + seconds + ".mp3";
    }

    private static void serve(HttpExchange ex) throws IOException {
        Matcher m = NAME.matcher(ex.getRequestURI().getPath());
        if (!m.matches()) {
            SignInService.send(ex, 404, "{}");
            return;
        }
        // 128 kbit/s: 16 bytes a millisecond, 417-byte frames
        byte[] mp3 = VoiceCloud.silentMp3(Integer.parseInt(m.group(1)) * 16000 / 417);
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(mp3.length));
            ex.sendResponseHeaders(200, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, mp3.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(mp3);
        }
    }
}
