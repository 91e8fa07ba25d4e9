/*
 * Manages editor workspaces as numbered folders under the app directory. Each folder holds a
 * snapshot.00 file, a ._temp folder and optionally a thumbnail image. Static methods create, list,
 * count, duplicate, touch and remove these folders, deriving every path from ProjectEnv.getAppDir,
 * and listing and counting also delete folders that fail their checks. A static modified flag
 * guarded by lock is set by markModified and cleared by setCurrent. commitPending consumes the
 * flag and runs, then drops, a pending commit Runnable. The thumbnail size is read once from a
 * drawable and cached.
 */
package torvinor.cutout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.renmelio.util.AppUtils;
import com.renmelio.util.BitmapUtils;
import com.renmelio.util.FileOps;
import com.renmelio.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class Workspace
{
    private static Boolean modified = false;
    // guards modified and pendingCommit; modified itself is replaced on each change
    private static final Object lock = new Object();

    /**
     * Target thumbnail size read once by loadThumbnail. Zero means it is not yet known.
     */
    private static int thumbWidth = 0, thumbHeight = 0;
    /**
     * Work run by commitPending once the workspace is marked modified. It runs under lock and is
     * dropped after one run.
     */
    private static Runnable pendingCommit = null;

    //---------------------------------------------------------------------------------------------
    public static String createWorkspace(Context ctx)
    {
        File apppath = ProjectEnv.getAppDir();
        String newId = null;
        // listFiles gives null for a folder that cannot be listed
        File[] files = apppath != null && apppath.exists() ? apppath.listFiles() : null;
        // A numeric folder without snapshot.00 is taken over as the new workspace instead of
        // creating another. The first such folder in listFiles order wins.
        if (files != null)
        {
            for (File file : files)
            {
                if (file.isDirectory())
                {
                    String id = file.getName();
                    if (Pattern.matches("\\d+", id))    // check pattern of name
                    {
                        if (!(new File(file + "/snapshot.00")).exists())
                        {
                            newId = id;
                            break;
                        }
                    }
                }
            }
        }
        // Otherwise the current time in milliseconds becomes the id, which also matches the
        // numeric pattern checked above.
        if (newId == null)
        {
            // create a new temp dir for the editor
            newId = String.valueOf(System.currentTimeMillis());
        }

        // Opening the project and clearing the modified flag happen for both a reused and a new
        // id.
        Workspace.setCurrent(ctx, newId);
        return newId;
    }

    //---------------------------------------------------------------------------------------------
    public static String workspacePath(String projectName)
    {
        // Returns null when the app directory does not exist. The project folder itself is not
        // checked.
        String path;
        File apppath = ProjectEnv.getAppDir();
        // check whether the app dir is accessible
        if (apppath == null || !apppath.exists())
            path = null;
        else
            path = apppath + "/" + projectName;
        return path;
    }

    //---------------------------------------------------------------------------------------------
    // Lists all the workspace names sorted by modification date of the snapshot file
    public static List<String> listWorkspaces()
    {
        // Returns null, not an empty list, when the app directory is absent or no valid workspace
        // is found.
        List<String> workspaceNames = null;
        File apppath = ProjectEnv.getAppDir();
        // check whether the app dir is accessible
        if (apppath != null && apppath.exists())
        {
            List<Pair<String, Long>> entries = new ArrayList<>();
            File[] files = apppath.listFiles();
            if (files == null)
            {
                AppUtils.logAndExit("Workspace", "check external storage read permission");
            }
            for (File file : files)
            {
                if (file.isDirectory())
                {
                    // Folders lacking either entry are deleted as a side effect. Folders whose
                    // snapshot reports a zero modification time stay on disk but are not listed.
                    File snapshotFile = new File(file + "/snapshot.00");
                    File tempdir = new File(file + "/._temp");
                    if (snapshotFile.exists() && tempdir.exists())
                    {
                        String name = file.getName();
                        long timeModified = snapshotFile.lastModified();
                        if (timeModified > 0)
                        {
                            entries.add(new Pair<>(name, timeModified));
                        }
                    }
                    else
                    {
                        // Remove workspaces which lack snapshot.00 or ._temp
                        FileOps.deleteRecursive(file.getPath());
                    }
                }
            }
            if (!entries.isEmpty())
            {
                // sort by date (newest first)
                Collections.sort(entries, new Comparator<Pair<String, Long>>()
                {
                    @Override
                    public int compare(Pair<String, Long> entry, Pair<String, Long> other)
                    {
                        // Comparing the sign of the long difference avoids the overflow of casting
                        // it to int. Example: entry time 100 and other 200 give diff 100 and
                        // result 1, which places the older entry after the newer one.
                        int result;
                        long diff = other.second - entry.second;
                        if (diff > 0) {
                            result = 1;
                        } else if (diff == 0) {
                            result = 0;
                        } else {
                            result = -1;
                        }
                        return result;
                    }
                });
                workspaceNames = new ArrayList<>();
                for (Pair<String, Long> entry : entries)
                {
                    workspaceNames.add(entry.first);
                }
            }
        }
        return workspaceNames;
    }

    //---------------------------------------------------------------------------------------------
    public static void setCurrent(Context ctx, String workspaceName)
    {
        ProjectEnv.openProject(ctx, workspaceName);
        synchronized (lock)
        {
            modified = false;
        }
    }

    //---------------------------------------------------------------------------------------------
    public static int countWorkspaces()
    {
        int count = 0;
        // The current project's folder is spared from deletion even while incomplete. The test is
        // a substring match on the path, so any folder whose path contains the current name is
        // also spared.
        String currentName = ProjectEnv.getProjectName();

        File apppath = ProjectEnv.getAppDir();
        // check whether the app dir is accessible and can be listed
        File[] files = apppath != null && apppath.exists() ? apppath.listFiles() : null;
        if (files != null)
        {
            for (File file : files)
            {
                if (file.isDirectory())
                {
                    // Count workspaces with snapshot.00, a non-empty ._temp dir and a thumbnail.
                    File snapshotfile = new File(file + "/snapshot.00");
                    File tempdir = new File(file + "/._temp");
                    // A complete workspace is counted only if thumbnailFile also finds an image.
                    if (snapshotfile.exists() && tempdir.exists() && tempdir.listFiles().length > 0)
                    {
                        File thumbnail = thumbnailFile(file.getName());
                        if (thumbnail != null)
                            ++count;
                    }
                    else if (currentName == null || !file.getPath().contains(currentName))
                    {
                        // Remove leftover workspaces other than the current one
                        FileOps.deleteRecursive(file.getPath());
                    }
                }
            }
        }
        return count;
    }

    //---------------------------------------------------------------------------------------------
    public static Bitmap loadThumbnail(Context ctx, String workspaceName)
    {
        File thumbfile = thumbnailFile(workspaceName);
        if (thumbfile == null)
        {
            return null;
        }

        // The size is cached once per process, on the first call that gets past the thumbnail
        // check.
        if (thumbWidth == 0 || thumbHeight == 0)
        {
            // cache the width and height of the thumbnail file
            Bitmap defBmp = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_workspace_new);
            thumbWidth = defBmp.getWidth();
            thumbHeight = defBmp.getHeight();
            defBmp.recycle();
        }

        // The pixel count of the drawable, not its width and height, is the sampling target handed
        // to loadUriSampled.
        return BitmapUtils.loadUriSampled(ctx, Uri.fromFile(thumbfile), thumbWidth * thumbHeight);
    }

    //---------------------------------------------------------------------------------------------
    public static File workspaceDir(String workspaceName)
    {
        File dir = null;
        String path = workspacePath(workspaceName);
        if (path != null)
        {
            File file = new File(path);
            // Null when the app directory is absent or the path is not a folder.
            if (file.isDirectory())
            {
                dir = file;
            }
        }
        return dir;
    }

    //---------------------------------------------------------------------------------------------
    public static File thumbnailFile(String workspaceName)
    {
        String thumbfile;
        File dir = workspaceDir(workspaceName);

        // Because workspaceDir returns only existing folders, a null dir here means no workspace,
        // and the result is null.
        if (dir == null || !dir.exists())
            thumbfile = null;
        else
        {
            // Try ._snapshot.png first, then fall back to .snapshot.png
            thumbfile = dir + "/._snapshot.png";
            if (!(new File(thumbfile)).exists())
            {
                thumbfile = dir + "/.snapshot.png";
                if (!(new File(thumbfile)).exists())
                {
                    thumbfile = null;
                }
            }
        }
        return thumbfile != null ? new File(thumbfile) : null;
    }

    //---------------------------------------------------------------------------------------------
    public static String currentWorkspaceId()
    {
        return ProjectEnv.getProjectName();
    }

    //---------------------------------------------------------------------------------------------
    // Touch the snapshot file of the current workspace, which brings it to the front of the lists.
    public static void touchCurrent()
    {
        touchSnapshot(currentWorkspaceId());
    }

    //---------------------------------------------------------------------------------------------
    public static void touchSnapshot(String projectName)
    {
        String fullName = workspacePath(projectName) + "/snapshot.00";
        FileOps.touchFile(fullName);
    }

    //---------------------------------------------------------------------------------------------
    public static void markModified()
    {
        // Only sets the flag. Nothing runs until commitPending sees it.
        synchronized(lock)
        {
            modified = true;
            Log.d("Workspace", "setModified");
        }
    }

    //---------------------------------------------------------------------------------------------
    // Duplicate a workspace.  On error returns a null workspace name.
    public static String duplicateWorkspace(String oldname)
    {
        String oldpath = workspacePath(oldname);
        AppUtils.check(oldpath != null);
        // The copy is named by the current time in milliseconds, like a new workspace. A failed
        // copy returns null.
        String newName = String.valueOf(System.currentTimeMillis());
        String newpath = workspacePath(newName);
        try
        {
            FileOps.copyRecursive(oldpath, newpath);
        } catch (IOException e)
        {
            e.printStackTrace();
            newName = null;
        }
        return newName;
    }

    //---------------------------------------------------------------------------------------------
    // runs the pending commit if the workspace was modified
    public static void commitPending()
    {
        // The flag is cleared even when no commit is pending. The runnable executes while lock is
        // held, so markModified waits until it finishes.
        synchronized (lock)
        {
            if (modified)
            {
                Log.d("Workspace", "commit");
                modified = false;
                if (pendingCommit != null)
                {
                    pendingCommit.run();
                    pendingCommit = null;
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    public static void removeWorkspace(String workspaceName)
    {
        // Does nothing when the app directory does not exist.
        String fullName = workspacePath(workspaceName);
        if (fullName != null)
        {
            FileOps.deleteRecursive(fullName);
        }
    }
}
