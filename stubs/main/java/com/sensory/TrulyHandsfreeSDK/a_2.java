// Stand-in for the wake-word SDK's asset reader (com.sensory TrulyHandsfree, native, not served):
// a(assetName) copies an asset into the app's files directory and returns its path.
package com.sensory.TrulyHandsfreeSDK;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class a_2 {
    private final Context context;
    private final String dir;

    public a_2(Context context, String dir) {
        this.context = context;
        this.dir = dir;
    }

    public String a(String assetName) throws IOException {
        File out = new File(new File(context.getFilesDir(), dir), assetName);
        out.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(assetName); OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
        }
        return out.getAbsolutePath();
    }
}
