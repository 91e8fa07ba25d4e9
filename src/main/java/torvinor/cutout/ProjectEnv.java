/*
 * Works out the app's storage folders: an app dir named by package under external storage, a
 * project dir under it and a ._temp dir under that. Each is built lazily and cached, and created
 * if missing on every getter call. openProject clears the cached project, temp and album dirs so
 * they follow the new name, and pushProject and restoreProject keep a stack of earlier project
 * names. The Pictures album dir is named after the app label.
 */
package torvinor.cutout;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.renmelio.util.AppUtils;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProjectEnv
{
	static String	packageName = null;
	static String	projectName = null;
	static String	appLabel = null;
	static File		appDir = null;
	static File		tempDir = null;
	static File		projectDir = null;
	static File		albumDir = null;

	private static Deque<String>	projectStack = new ArrayDeque<String> ();

	public static String getProjectName ()
	{
		return projectName;
	}

	/**
	 * Names the file by the current millisecond; an ext of png or of .png both end the name in
	 * .png.
	 */
	static synchronized public String tempFileName (String ext)
	{
		long sessId = System.currentTimeMillis();

		ext = ! ext.startsWith (".") ? ("." + ext) : ext;

		return getTempDir() + "/" + sessId + ext;
	}

	public static void restoreProject (Context ctx)
	{
		// ArrayDeque.pop throws when no project was pushed.
		String prevName = projectStack.pop ();

		openProject (ctx, prevName);
	}

	public static void openProject (Context ctx, String newProjectName)
	{
		// Package name and label are read only until getAppDir first sets appDir, so openProject
		// must run before it; a label such as My App+ becomes My_App_.
		if (appDir == null) {
			packageName = ctx.getPackageName ();
			appLabel = ctx.getString (ctx.getApplicationInfo ().labelRes);
			appLabel = appLabel.replace ('+', '_');
			appLabel = appLabel.replace (' ', '_');
		}
		projectName = newProjectName;

		tempDir = null;
		projectDir = null;
		albumDir = null;
	}

	private static void ensureDirectory (File dir)
	{
		if (! dir.exists ()) {
	        // mkdir makes only the last level; the parents exist because each getter first ensures
	        // its parent through the chain.
	        dir.mkdir();
			if (! dir.exists ()) {
				AppUtils.logAndExit ("Env", "Can not create directory " + dir.getPath());
			}
		}
	}

	public static void cleanTemp (List<String> keepList)
	{
		String rootPath = getTempDir().getPath();
		int k;
		final Set<String> keepSet = new HashSet<String> ();
		for (String keepPath : keepList) {
			k = keepPath.lastIndexOf ('/');
			// Only paths directly inside the temp dir count: .../._temp/a.png keeps a.png, and
			// paths elsewhere are ignored.
			if (k > 0 && rootPath.equals (keepPath.substring (0, k))) {
				keepSet.add (keepPath.substring (k + 1));
			}
		}
		// Deletion runs on its own thread, so this call returns before the files are gone.
		new Thread (new Runnable () {
			@Override
			public void run ()
			{
				int nRemoved = 0;
				File tempDir = ProjectEnv.getTempDir();
				Log.d ("Env", "clean up temp dir: " + tempDir.getPath());
				for (File file : tempDir.listFiles()) {
					if (file.isFile()) { // dir not considered.
						String name = file.getName();

						//	keep those listed.
						if (! keepSet.contains (name)) {
							file.delete ();
							++ nRemoved;
						}
					}
				}
				Log.d ("Env", nRemoved + " files removed.");
			}
		}).start ();
	}

	synchronized public static File getAppDir ()
	{
		if (appDir == null) {
			appDir = new File (Environment.getExternalStorageDirectory() + "/" +
				packageName);
		}
		ensureDirectory (appDir);
		return appDir;
	}

	public static void pushProject (Context ctx, String newProjectName)
	{
		// ArrayDeque refuses null, so a project must already be open.
		projectStack.push (projectName);

		openProject (ctx, newProjectName);
	}

	synchronized public static File getProjectDir ()
	{
		if (projectDir == null) {
			if (projectName == null) {
				throw new RuntimeException ("project environment is not initialized");
			}

			projectDir = new File (getAppDir().getPath() + "/" + projectName);
		}

		ensureDirectory (projectDir);
		return projectDir;
	}

	synchronized public static File getTempDir ()
	{
		if (tempDir == null) {
			tempDir = new File (getProjectDir().getPath() + "/._temp");
		}

		ensureDirectory (tempDir);
		return tempDir;
	}

	synchronized public static File getPicturesDir ()
	{
		File picDir = Environment.getExternalStoragePublicDirectory (
			Environment.DIRECTORY_PICTURES);

		if (! picDir.isDirectory ()) {
			picDir.mkdir ();
			albumDir = null;
		}
		if (albumDir == null) {
			albumDir = new File (picDir + "/" + appLabel);
		}
		return albumDir;
	}

	public static File getAlbumDir ()
	{
		File albumDir = getPicturesDir ();
		ensureDirectory (albumDir);
		return albumDir;
	}

}
