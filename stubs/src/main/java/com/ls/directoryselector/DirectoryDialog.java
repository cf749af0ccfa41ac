// Local stand-in for com.ls.directoryselector.DirectoryDialog (the directoryselector library is not served here).
package com.ls.directoryselector;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Directory chooser. The dialog lists the subdirectories of the current directory (with ".." to go
 * up) and, unless it only picks directories, the files whose extension is one of the given ones.
 * Tapping a directory opens it, tapping a file picks it, and the positive button picks the current
 * directory. The pick is reported to the {@link Listener}.
 */
public class DirectoryDialog extends DialogFragment {

    public interface Listener {
        void onDirectorySelected(File directory);
    }

    private static final String ARG_PATH = "path";
    private static final String ARG_EXTENSIONS = "extensions";
    private static final String ARG_DIRECTORIES_ONLY = "directories_only";
    private static final String STATE_CURRENT = "current";
    private static final String PARENT_ENTRY = "..";

    private Listener listener;
    private File currentDirectory;
    private String[] extensions;
    private boolean directoriesOnly;
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    /**
     * @param initialPath     directory shown first
     * @param extensions      extensions (without the dot) of the files listed
     * @param directoriesOnly true to pick a directory (no files are listed), false to pick a file
     */
    public static DirectoryDialog newInstance(String initialPath, String[] extensions, boolean directoriesOnly) {
        DirectoryDialog dialog = new DirectoryDialog();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, initialPath);
        args.putStringArray(ARG_EXTENSIONS, extensions);
        args.putBoolean(ARG_DIRECTORIES_ONLY, directoriesOnly);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        extensions = args.getStringArray(ARG_EXTENSIONS);
        directoriesOnly = args.getBoolean(ARG_DIRECTORIES_ONLY, true);
        String path = savedInstanceState != null ? savedInstanceState.getString(STATE_CURRENT) : null;
        if (path == null) {
            path = args.getString(ARG_PATH);
        }
        currentDirectory = (path != null) ? new File(path) : new File("/");
        while (!currentDirectory.isDirectory() && currentDirectory.getParentFile() != null) {
            currentDirectory = currentDirectory.getParentFile();
        }

        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                onEntryClicked(entries.get(position));
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(currentDirectory.getAbsolutePath())
                .setView(listView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        deliver(currentDirectory);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        fillList();
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentDirectory != null) {
            outState.putString(STATE_CURRENT, currentDirectory.getAbsolutePath());
        }
    }

    private void onEntryClicked(File entry) {
        if (entry.isDirectory()) {
            currentDirectory = entry;
            fillList();
            if (getDialog() != null) {
                getDialog().setTitle(currentDirectory.getAbsolutePath());
            }
        } else {
            deliver(entry);
            dismiss();
        }
    }

    private void deliver(File chosen) {
        if (listener != null) {
            listener.onDirectorySelected(chosen);
        }
    }

    /**
     * Rebuilds the list for the current directory: ".." first (unless at the root), then the
     * subdirectories, then the matching files, each group sorted by name.
     */
    private void fillList() {
        entries.clear();
        List<String> labels = new ArrayList<>();

        File parent = currentDirectory.getParentFile();
        if (parent != null) {
            entries.add(parent);
            labels.add(PARENT_ENTRY);
        }

        File[] children = currentDirectory.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory() && !child.isHidden()) {
                    entries.add(child);
                    labels.add(child.getName() + "/");
                }
            }
            if (!directoriesOnly) {
                for (File child : children) {
                    if (child.isFile() && hasListedExtension(child.getName())) {
                        entries.add(child);
                        labels.add(child.getName());
                    }
                }
            }
        }

        adapter.clear();
        adapter.addAll(labels);
        adapter.notifyDataSetChanged();
    }

    private boolean hasListedExtension(String name) {
        if (extensions == null || extensions.length == 0) {
            return true;
        }
        String lower = name.toLowerCase(Locale.US);
        for (String extension : extensions) {
            if (extension != null && lower.endsWith("." + extension.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }
}
