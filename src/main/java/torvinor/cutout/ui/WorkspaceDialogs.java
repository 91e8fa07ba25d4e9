/*
 * Offers two dialogs for a named workspace: a menu that removes or duplicates it, and a yes/no
 * confirmation that shows the workspace's thumbnail. The menu sends removal through the
 * confirmation, so onDone runs only after the user says yes, while duplication runs at once. The
 * names "new" and "more" are extra entries in the workspace list, not real workspaces, and both
 * methods return without showing anything for them.
 */
package torvinor.cutout.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import torvinor.cutout.R;
import torvinor.cutout.Workspace;

public class WorkspaceDialogs {
    public static void showWorkspaceMenu(final Context context, final String workspace, final Runnable onDone, final Runnable onCancel ) {
        // No dialog appears here, so neither onDone nor onCancel runs for these names.
        if(workspace.equals("new") || workspace.equals("more")) {
            return ;
        }
        AlertDialog.Builder dlgWorkspaceMenu = new AlertDialog.Builder(context);
                dlgWorkspaceMenu.setTitle("workspace menu");
        // Menu index 0 removes the workspace after a confirmation. Index 1 touches the snapshot,
        // which brings the workspace to the front, and then duplicates it, with no confirmation.
        dlgWorkspaceMenu.setItems(R.array.workspace_menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0) {
                    // onCancel becomes the confirmation's "no" action, so declining the removal is
                    // reported the same way as cancelling the menu.
                    askAboutWorkspace(context,"remove workspace", workspace,
                            new Runnable() {
                                @Override
                                public void run() {
                                    Workspace.removeWorkspace(workspace);
                                    if(onDone != null) {
                                        onDone.run();
                                    }
                                }
                            },
                            onCancel);
                } else if(which == 1) {
                    Workspace.touchSnapshot(workspace);
                    Workspace.duplicateWorkspace(workspace);
                    if(onDone != null) {
                        onDone.run();
                    }
                }
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Either callback may be null; the cancel button then just closes the menu.
                if(onCancel != null) {
                    onCancel.run();
                }
            }
        }).show();
    }

    /**
     * context must be an Activity (see the cast below). It vibrates before any check. On an early
     * return, neither onPos nor onNeg ever runs.
     */
    public static void askAboutWorkspace(Context context, String title, String proj, final Runnable onPos, final Runnable onNeg) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // A 30 ms buzz is given as haptic feedback before the name is checked.
        vibrator.vibrate(30);

        Log.d("CommonDialog", "askAboutWorkspace, title="+title+", proj="+proj);
        if(proj.equals("new") || proj.equals("more")) {
            return ;
        }
        Bitmap bitmap = Workspace.loadThumbnail(context, proj);
        // Without a thumbnail the custom view would have nothing to show, so no dialog opens.
        if(bitmap == null) {
            Log.d("CommonDialog", "can not load thumbnail for project " + proj);
            return ;
        }
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View view = inflater.inflate(R.layout.alert_workspace, null);
        ((ImageView)view.findViewById(R.id.alert_workspace_image_view)).setImageBitmap(bitmap);
        // A null listener still gives a button, and that button only dismisses the dialog.
        DialogInterface.OnClickListener okListener = onPos == null ? null : new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onPos.run();
            }
        };
        DialogInterface.OnClickListener cancelListener = onNeg == null ? null : new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onNeg.run();
            }
        };

        // Closing the dialog with back or an outside tap dismisses it without running either
        // callback.
        new AlertDialog.Builder(context).setTitle(title)
                .setView(view)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, okListener)
                .setNegativeButton(android.R.string.no, cancelListener)
                .show();
    }

}
