package torvinor.cutout;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

public class WorkspaceMigrator
{
    /**
     * True means the migration has not run yet in this process. The first call clears it, so the
     * check runs at most once.
     */
    private static boolean migrationPending = true;

    public static void migrateLegacyFolder(Context ctx)
    {
        if (migrationPending)
        {
            migrationPending = false;
            File dst = ProjectEnv.getPicturesDir();
            if (!dst.exists())
            {
                String dstPath = dst.getPath();
                // The legacy folder path differs only by a '+' where the new one has a space.
                String srcPath = dstPath.replace("Cut Mix", "Cut+Mix");
                File src = new File(srcPath);
                // Files are listed and scanned only once the folder has been renamed.
                if (src.exists() && src.renameTo(dst))
                {
                    String[] files = dst.list();
                    if (files.length > 0)
                    {
                        // Each file is listed twice, under its old and its new path, so the media
                        // scanner updates both locations.
                        String[] scanPaths = new String[files.length * 2];
                        int iScanPath = 0;
                        for (String file : files)
                        {
                            scanPaths[iScanPath++] = srcPath + "/" + file;
                            scanPaths[iScanPath++] = dstPath + "/" + file;
                        }
                        MediaScannerConnection.scanFile(ctx, scanPaths, null, null);
                    }
                }
            }
        }
    }
}
