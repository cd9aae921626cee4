package net.soldavia.selfielapse.util;

import android.content.Context;

import java.io.File;

/**
 * The folder that "share all" copies the photos into. The FileProvider serves it as
 * cache-path "export".
 */
public class ExportHelper {

    public static File getExportDirAndCreateIfNotExisting(Context context) {
        File exportDir = new File(context.getCacheDir(), "export");
        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }
        return exportDir;
    }
}
