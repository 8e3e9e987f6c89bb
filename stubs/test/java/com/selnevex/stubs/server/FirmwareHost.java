// Stand-in for the firmware host: it holds each speaker project's latest release (version, sub-version, DSP version,
// the chip firmware file and, when there is one, the DSP file whose name holds cxdish_pack) and serves the files at
// GET /firmware/<project>/<file>. It starts with a release of project zv100 newer than the voice speaker stand-in.
package com.selnevex.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class FirmwareHost {

    /** One release of a project: its versions and files (file name → bytes). */
    public static class Release {
        public final String project, mainVersion, subVersion, dspVersion;
        public final Map<String, byte[]> files = new ConcurrentHashMap<>();

        Release(String project, String mainVersion, String subVersion, String dspVersion) {
            this.project = project;
            this.mainVersion = mainVersion;
            this.subVersion = subVersion;
            this.dspVersion = dspVersion;
        }

        public List<String> urls() {
            List<String> urls = new ArrayList<>();
            for (String name : files.keySet()) {
                urls.add(LocalServer.get().base() + "/firmware/" + project + "/" + name);
            }
            return urls;
        }
    }

    private static final Map<String, Release> releases = new ConcurrentHashMap<>();

    public static void install(LocalServer s) {
        publishDefault();
        s.handle("/firmware/", FirmwareHost::serve);
    }

    /** The release the host starts with: zv100 3.1 / 1, DSP 1.0 (no DSP file), for module ZV100MOD. */
    public static Release publishDefault() {
        return publish("zv100", "3.1", "1", "1.0", "ZV100MOD", 60 * 256, 0);
    }

    /**
     * Publishes a release: an Actions firmware file for the module (an "AOTA" header, the module number, an image of
     * imageSize bytes) and, when dspSize > 0, a DSP file.
     */
    public static Release publish(String project, String mainVersion, String subVersion, String dspVersion,
                                  String moduleNum, int imageSize, int dspSize) {
        Release release = new Release(project.toLowerCase(), mainVersion, subVersion, dspVersion);
        Random random = new Random(imageSize * 31L + dspSize);
        byte[] firmware = new byte[12 + imageSize];
        System.arraycopy("AOTA".getBytes(StandardCharsets.US_ASCII), 0, firmware, 0, 4);
        System.arraycopy(String.format("%-8.8s", moduleNum).getBytes(StandardCharsets.US_ASCII), 0, firmware, 4, 8);
        byte[] image = new byte[imageSize];
        random.nextBytes(image);
        System.arraycopy(image, 0, firmware, 12, imageSize);
        release.files.put(release.project + "_v" + mainVersion + "." + subVersion + ".ota", firmware);
        if (dspSize > 0) {
            byte[] dsp = new byte[dspSize];
            random.nextBytes(dsp);
            release.files.put("cxdish_pack_v" + dspVersion + ".bin", dsp);
        }
        releases.put(release.project, release);
        return release;
    }

    public static Release release(String project) {
        return releases.get(project.toLowerCase());
    }

    /** The Actions image of a release: its firmware file without the 12-byte header. */
    public static byte[] image(Release release) {
        for (Map.Entry<String, byte[]> file : release.files.entrySet()) {
            if (file.getKey().endsWith(".ota")) {
                byte[] firmware = file.getValue();
                return java.util.Arrays.copyOfRange(firmware, 12, firmware.length);
            }
        }
        return null;
    }

    private static void serve(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        Release release = parts.length == 4 ? releases.get(parts[2]) : null;
        byte[] file = release == null ? null : release.files.get(parts[3]);
        if (file == null) {
            SignInService.send(ex, 404, "{}");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, file.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(file);
        }
    }
}
