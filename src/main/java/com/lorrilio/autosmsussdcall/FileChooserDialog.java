/*
 * Shows a full-screen dialog that lists one folder's readable subfolders and files, with files
 * optionally limited to a case-insensitive name suffix, and lets the user walk the tree, confirm a
 * file for import, or delete a file by long press. The constructor wires the list's click
 * handlers, loads the starting folder and shows the dialog at once. loadDirectory is the one place
 * that rebuilds the list and sets currentDir, and resolveFile relies on that field to turn a
 * tapped name back into a File. The selection listener is read only when the import prompt is
 * confirmed, so it can be attached after construction even though the dialog is already visible.
 */
package com.lorrilio.autosmsussdcall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;

public class FileChooserDialog {
    private ListView listView;
    private Dialog dialog;
    private File currentDir;
    private final Activity activity;
    private OnFileSelectedListener listener;
    /**
     * Kept lowercased so the suffix test against lowercased names ignores case, e.g. ".csv"
     * matches "DATA.CSV"; null lists every readable file.
     */
    private String extensionFilter = null;

    public FileChooserDialog(final Activity activity, File file, String extensionFilter) {
        this.activity = activity;
        this.extensionFilter = extensionFilter != null ? extensionFilter.toLowerCase() : null;
        dialog = new Dialog(activity);
        listView = new ListView(activity);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row text is a bare name or "..", so it is resolved against the folder
                // currently shown.
                final String item = (String) listView.getItemAtPosition(i);
                final File file = resolveFile(item);
                // Folders are opened in place inside the same dialog; only a file leads to the
                // yes/no import prompt.
                if (file.isDirectory()) {
                    loadDirectory(file);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder
                            .setMessage(String.format(activity.getString(R.string.msg_import_csv), file.getName()))
                            .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (listener != null) {
                                        listener.onFileSelected(file);
                                    }
                                    // This is the chooser dialog, not the prompt, so confirming an
                                    // import closes the whole file list after the listener has
                                    // run.
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                    AlertDialog ad = builder.create();
                    ad.show();
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                final String item = (String) listView.getItemAtPosition(i);
                final File file = resolveFile(item);
                if (!file.isDirectory()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder
                            .setMessage(activity.getString(R.string.msg_delete_csv))
                            .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    file.delete();
                                    // Reloading the current folder rebuilds the list, so the
                                    // deleted name no longer appears.
                                    loadDirectory(currentDir);
                                    dialogInterface.cancel();
                                }
                            })
                            .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                    AlertDialog ad = builder.create();
                    ad.show();
                }
                // A file's long press is consumed, so lifting the finger does not also open the
                // import prompt; a folder's still opens it.
                return !file.isDirectory();
            }
        });
        dialog.setContentView(listView);

        // Done after setContentView so the chooser window fills the screen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // With no starting folder given, browsing starts at the external storage root.
        if (file == null)
            file = Environment.getExternalStorageDirectory();
        loadDirectory(file);
        // The dialog is shown by the constructor itself; calling show again only re-shows it.
        show();
    }

    /**
     * Depends on currentDir matching the listed entries; ".." maps to its parent, and ".." is only
     * listed when that parent exists.
     */
    private File resolveFile(String item) {
        if (item.equals(".."))
            return currentDir.getParentFile();
        else
            return new File(currentDir, item);
    }

    /**
     * A missing folder changes nothing: currentDir and the shown list stay as they were. If
     * listFiles returns null, the length access throws and the catch only logs it, again leaving
     * the old listing.
     */
    private void loadDirectory(File file) {
        try {
            if (file.exists()) {
                File[] dirs = file.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return (file.isDirectory() && file.canRead());
                    }
                });
                File[] files = file.listFiles(new FileFilter() {
                    @Override

                    public boolean accept(File file) {
                        if (file.isDirectory() || !file.canRead())
                            return false;
                        else if (extensionFilter == null)
                            return true;
                        else
                            return file.getName().toLowerCase().endsWith(extensionFilter);
                    }
                });

                // Final order: ".." when a parent exists, then folders ascending, then files
                // descending. For /sdcard holding folders b and a and files x.csv and y.csv: "..",
                // "a", "b", "y.csv", "x.csv".
                int i = 0;
                final int len;
                File parent = file.getParentFile();
                // A root folder has no parent, so no ".." slot is reserved; otherwise slot 0 is
                // kept for ".." and filling starts at index 1.
                if (parent == null) {
                    len = dirs.length + files.length;
                    i = 0;
                } else {
                    len = dirs.length + files.length + 1;
                    i = 1;
                }

                String[] list = new String[len];

                if (null != parent)
                    list[0] = "..";
                Arrays.sort(dirs);
                Arrays.sort(files, Collections.reverseOrder());
                for (File f : dirs)
                    list[i++] = f.getName();
                for (File f : files)
                    list[i++] = f.getName();

                // currentDir is set only after both listings succeed, so it always names the
                // folder whose entries are on screen.
                currentDir = file;
                dialog.setTitle(currentDir.getPath());
                listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, list) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);

                        TextView textView = (TextView) view;
                        // Keeps long file names on one row instead of wrapping.
                        textView.setSingleLine(true);

                        return view;
                    }
                });
            }
        } catch (Exception e) {
            ScheduleUtils.logError(e.getMessage());
        }
    }

    /**
     * Returns this so it can be chained right after the constructor.
     */
    public FileChooserDialog setOnFileSelectedListener(OnFileSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        dialog.show();
    }

    public interface OnFileSelectedListener {
        public void onFileSelected(File file);
    }
}
