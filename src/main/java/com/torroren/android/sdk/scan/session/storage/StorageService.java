/*
 * Chooses and creates a CheckIfRealImages folder in app-specific external storage, using the
 * context of the injected core bean. prepareStorage prefers the second volume reported by the
 * platform and falls back to the primary one if a folder cannot be created. It returns the chosen
 * path, whether the second volume is used, and a status. Helper methods delete folder trees, count
 * the entries in a folder, and compute a volume's size in megabytes.
 */
package com.torroren.android.sdk.scan.session.storage;

import android.content.Context;
import android.os.StatFs;

import com.torroren.android.core.util.log.Logger;
import com.torroren.android.sdk.scan.session.legacy.CoreLegacy;

import java.io.File;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
@Deprecated
public class StorageService {

    @Bean
    CoreLegacy coreLegacy;
    /**
     * Filled in by prepareStorage; that method sets status only to OK or WRITE_ON_STORAGE_FAIL.
     */
    public class StorageResult {
        public String path;
        public Boolean usingExternal;
        public StorageStatus status;
    }

    public enum StorageStatus {
        OK,
        WRITE_ON_INTERNAL,
        WRITE_ON_STORAGE_FAIL,
        STORAGE_FULL,
    }

    /**
     * Deletes the file or the whole folder tree, the folder included. Failures are not reported.
     */
    public void deleteRecursively(String filePath){


        try
        {
            File imagesFolder = new File(filePath);

            // Children are deleted first because File.delete removes a directory only when it is
            // empty; a null from list() ends in the catch below.
            if(imagesFolder.isDirectory())
            {
                String[] fileNames = imagesFolder.list();

                for(int i=0;i<fileNames.length;i++)
                    deleteRecursively(new File(imagesFolder,fileNames[i]).getPath());
            }
            // The boolean result is ignored, so a file that cannot be deleted is left in place
            // without notice.
            imagesFolder.delete();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public int countEntries(String filePath) {

        int num = 0;

        File imagesFolder = new File(filePath);

        try
        {
            // list() returns null when the path is missing or is not a readable directory; the
            // resulting NullPointerException is caught and the count stays 0.
            num = imagesFolder.list().length;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return num;

    }

    public StorageResult prepareStorage() {

        StorageResult sr = new StorageResult();
        sr.status = StorageStatus.OK;

        String path = null;
        String pathExternal = null;

        // getExternalFilesDirs returns one entry per storage volume with the primary first; an
        // entry can be null when that volume is unavailable.
        int numVolumes = coreLegacy.getContext().getExternalFilesDirs(null).length;

        switch (numVolumes) {
            case 1:
                path = coreLegacy.getContext().getExternalFilesDirs(null)[0].getAbsolutePath();
                break;
            default:
                try {
                    // A null second entry makes getAbsolutePath throw; the catch sets numVolumes
                    // to 1 so the primary path is chosen below.
                    pathExternal = coreLegacy.getContext().getExternalFilesDirs(null)[1].getAbsolutePath();
                } catch (NullPointerException e) {
                    Logger.log(e.getMessage());
                    numVolumes = 1;
                }
                path = coreLegacy.getContext().getExternalFilesDirs(null)[0].getAbsolutePath();
                break;
        }
        // The size is read only for an existing folder, because StatFs throws
        // IllegalArgumentException on a path it cannot stat.
        if(new File(path+"/.").exists()) {
            getStorageSizeMb(path);
        }

        if(new File(pathExternal+"/.").exists()) {
            getStorageSizeMb(pathExternal);
        }

        // Example: two volumes with a non-null second entry give sr.path =
        // <second>/CheckIfRealImages/ and usingExternal = true.
        if(numVolumes>=2)
        {
            sr.path = pathExternal + "/CheckIfRealImages/";
            sr.usingExternal = true;
        }
        else
        {
            sr.path = path + "/CheckIfRealImages/";
            sr.usingExternal = false;
        }

        File folder = new File(sr.path);

        if(!folder.exists()) {
            // mkdirs also creates missing parent folders; false means the folder could not be
            // created.
            if (!folder.mkdirs()) {
                Logger.log("StorageService, Could not create folder " + sr.path);

                // Fall back to the other volume
                if(numVolumes>=2)
                {
                    sr.path = path + "/CheckIfRealImages/";
                    sr.usingExternal = false;
                }
                else
                {
                    // A single volume has no other to fall back to; the retry below reports the
                    // failure.
                    sr.path = path + "/CheckIfRealImages/";
                    sr.usingExternal = false;
                }

                File fallbackFolder = new File(sr.path);

                if(!fallbackFolder.exists()) {
                    if (!fallbackFolder.mkdirs()) {
                        // This is the only failure status set here; sr.path still holds the folder
                        // that failed.
                        sr.status = StorageStatus.WRITE_ON_STORAGE_FAIL;
                    }
                }
            }
        }

        Logger.log("StorageService, used storage: " + sr.path);
        return sr;
    }

    public long getStorageSizeMb(String externalPath) {
        StatFs stat = new StatFs(externalPath);
        // Each factor is cast to long before multiplying, because 4096 × 1,000,000 overflows int.
        // Worked example: 4,096,000,000 bytes / 1,048,576 = 3906 MB, the remainder dropped by
        // integer division.
        long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getBlockCount();
        return bytesAvailable / (1024 * 1024);
    }
}
