/*
 * Names a folder under the external storage root and copies directory trees. getFolderPath builds
 * the folder path from the name given at construction and creates the folder if it is missing.
 * copyDirectory copies every regular file, recurses into subfolders while logging under that same
 * name, and reports through its result whether all copies worked.
 */
package net.soldavia.tools;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class StorageFolder {
    

    /**
     * Only the folder name and the label are kept; the label takes the third argument.
     */
    public StorageFolder(String folderName, String intentName, String travelFolderName) {
        this.folderName = folderName;
        this.label = travelFolderName;


    }

    public final String getFolderPath() {
        File packageFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +  folderName);
        if (!packageFolder.exists()) {
            packageFolder.mkdirs();
        }
        return packageFolder.getAbsolutePath();
    }

    /**
     * Copies src into dest depth first, creating dest when it is missing; a file already in dest
     * with the same name is overwritten.
     */
    public final boolean copyDirectory(File src, File dest) {


        if (!dest.exists()) {
            dest.mkdirs();
        }

        boolean copied = true;
        for (File file : src.listFiles()) {
            if (!file.isDirectory()) {
                String toDir = dest.getAbsolutePath();
                String fileName = file.getName();
                String fromDir = src.getAbsolutePath();
                try {
                    File toDirFile = new File(toDir);
                    if (!toDirFile.exists()) {
                        toDirFile.mkdirs();
                    }
                    File fromFile = new File(fromDir + File.separator + fileName);
                    File toFile = new File(toDir + File.separator + fileName);
                    // Both streams are closed also when the copy fails.
                    try (InputStream in = new FileInputStream(fromFile.getAbsoluteFile());
                         OutputStream out = new FileOutputStream(toFile.getAbsoluteFile())) {
                        // Copies in 1 KiB chunks; read returns the count actually filled, so a
                        // 2500-byte file is written as 1024, 1024 and 452 bytes.
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                        // write the output file (You have now copied the file)
                        out.flush();
                    }
                } catch (FileNotFoundException fnfe1) {
                    Log.e("tag", fnfe1.getMessage());
                    copied = false;
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                    copied = false;
                }
            } else {
                String toDir = dest.getAbsolutePath() + File.separator + file.getName();
                Log.i(folderName, "copying to " + toDir);
                // The recursive call comes first in the expression so that it still runs after an
                // earlier failure; with copied first, short-circuiting would skip the rest of the
                // tree.
                copied = this.copyDirectory(file, new File(toDir)) && copied;
            }
        }
        // False when any file, also in a subfolder, failed to copy.
        return copied;

    }


    // Fields
    public String label;    
    
    private String folderName;

}
