/*
 * Lets the user browse external storage and tick any number of entries in one folder. On OK, it
 * passes the working directory given at creation and the ticked entries to
 * MainActivity.importFiles. The fragment's entries list and selection map are shared state: the
 * adapter fills both for the folder on screen, checkbox changes write into the map, and the OK
 * handler walks entries to collect the ticked ones. Opening another folder clears both, so ticks
 * are lost on navigation. Folders can be ticked as well as files; only the ".." row below the root
 * has its checkbox hidden.
 */
package com.obdenex.imagekitchenforandroid.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdenex.imagekitchenforandroid.MainActivity;
import com.obdenex.imagekitchenforandroid.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportDialogFragment extends DialogFragment {
    private static final String externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    private File rootDir;
    /**
     * Rows of the folder on screen, in display order; when a parent row is present, it is at index
     * 0.
     */
    private List<File> entries;
    /**
     * Holds a value for every item in entries, false until its box is ticked, so lookups during
     * binding and on OK always find one.
     */
    private Map<File,Boolean> selection;

    private Comparator<File> fileNameComparator = new Comparator<File>() {
        @Override
        public int compare(File obj1, File obj2) {
            return obj1.getName().toLowerCase().compareTo(obj2.getName().toLowerCase());
        }
    };

    /**
     * Stores the path in the argument bundle, which onCreateDialog reads back; the framework keeps
     * arguments when it recreates the fragment.
     */
    public static ImportDialogFragment newInstance(String workingDirPath) {
        ImportDialogFragment fragment = new ImportDialogFragment();

        Bundle args = new Bundle();
        args.putString("workingDir", workingDirPath);
        fragment.setArguments(args);

        return fragment;
    }

    public ImportDialogFragment() {}


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select files to import");

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_import, null);
        builder.setView(v);

        rootDir = new File(externalStorageRoot);
        // Both collections must exist before the adapter is built, because its constructor fills
        // them.
        entries = new ArrayList<>();
        selection = new HashMap<>();
        final File workingDir = new File(getArguments().getString("workingDir"));

        RecyclerView lv_files = v.findViewById(R.id.list_import);
        lv_files.setLayoutManager(new LinearLayoutManager(getActivity()));
        lv_files.setAdapter(new ImportAdapter());

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ImportDialogFragment.this.dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<File> selected = new ArrayList<>();
                // Walks entries rather than the map, so the selected list keeps the on-screen sort
                // order.
                for (File file : entries) {
                    if (selection.get(file)) {
                        selected.add(file);
                    }
                }
                ((MainActivity) getActivity()).importFiles(workingDir, selected);
            }
        });

        return builder.create();
    }




    public class ImportAdapter extends RecyclerView.Adapter<ImportAdapter.ImportViewHolder> {
        private File currentDir;

        /**
         * Starts at the storage root and fills the fragment's shared collections instead of
         * holding its own.
         */
        private ImportAdapter() {
            currentDir = new File(externalStorageRoot);
            File[] listing = currentDir.listFiles();
            if (listing != null) {
                Collections.addAll(entries, listing);
            }
            Collections.sort(entries, fileNameComparator);
            try {
                // Below the storage root, the first entry leads back to the parent directory
                if (!currentDir.getCanonicalPath().equals(rootDir.getCanonicalPath())) {
                    entries.add(0, currentDir.getParentFile());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Every entry, the parent row included, starts unticked.
            for (File file : entries) {
                selection.put(file, false);
            }
        }

        /**
         * Clears the map along with the list, so ticks from the previous folder are dropped, then
         * repeats the constructor's steps and rebinds every row.
         */
        private void changeDirectory(File newDir) {
            currentDir = newDir;
            entries.clear();
            selection.clear();
            File[] listing = currentDir.listFiles();
            if (listing != null) {
                Collections.addAll(entries, listing);
            }
            Collections.sort(entries, fileNameComparator);
            try {
                if (!currentDir.getCanonicalPath().equals(rootDir.getCanonicalPath())) {
                    entries.add(0, currentDir.getParentFile());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            for (File file : entries) {
                selection.put(file, false);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        @Override
        public void onBindViewHolder(ImportViewHolder holder, int position) {
            final File file = entries.get(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row only navigates; ticking is done through the checkbox.
                    if (file.isDirectory()) {
                        changeDirectory(file);
                    }
                }
            });

            ImageView iv_icon = holder.itemView.findViewById(R.id.iv_importdialog_icon);
            TextView textView = holder.itemView.findViewById(R.id.tv_importdialog_filename);
            final CheckBox checkBox = holder.itemView.findViewById(R.id.checkbox_importdialog);

            if (file.isDirectory()) {
                iv_icon.setImageDrawable(ImportDialogFragment.this.getActivity().getResources().getDrawable(R.drawable.ic_folder_black_48dp));
            }
            else {
                iv_icon.setImageDrawable(ImportDialogFragment.this.getActivity().getResources().getDrawable(R.drawable.ic_insert_drive_file_black_48dp));
            }

            // This listener is attached before setChecked below, so the state update reaches this
            // file's entry. In the reverse order, a reused row's old listener would write this
            // state into the previous file's entry.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    selection.put(file, isChecked);
                }
            });

            textView.setText(file.getName());
            try {
                // The parent row gets no checkbox. Every other row is made visible again, because
                // a reused row may have been hidden. If canonicalisation fails, visibility is left
                // as the reused view had it.
                if (position == 0 && !currentDir.getCanonicalPath().equals(rootDir.getCanonicalPath())) {
                    textView.setText("..");
                    checkBox.setVisibility(View.INVISIBLE);
                }
                else {
                    checkBox.setVisibility(View.VISIBLE);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Restores the tick state from the map, because a reused row still carries its old
            // checkbox state.
            checkBox.setChecked(selection.get(file));
        }

        @Override
        public ImportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layout = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_importdialog, parent, false);
            return new ImportViewHolder(layout);
        }

        class ImportViewHolder extends RecyclerView.ViewHolder {
            View itemView;

            ImportViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }
        }
    }





}
