/*
 * Shows a folder browser over external storage. When OK is pressed, it hands the chosen folder and
 * the source directory given at creation to MainActivity.exportFiles. The fragment's currentDir is
 * the state both parts share. The inner adapter lists it and replaces it whenever a folder row is
 * tapped, and the OK handler reads it at click time, so the export goes to whatever folder is on
 * screen. Listings are sorted case-insensitively, and below the storage root they begin with a
 * ".." row pointing at the parent; tapping a file row does nothing.
 */
package com.obdenex.imagekitchenforandroid.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ExportDialogFragment extends DialogFragment {
    /**
     * Resolved once when the class loads and shared by every instance.
     */
    private static final String externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    private File rootDir;
    private File currentDir;

    /**
     * Compares lower-cased names, so "Zip" sorts after "apk", and names that differ only in case
     * compare as equal.
     */
    private Comparator<File> fileNameComparator = new Comparator<File>() {
        @Override
        public int compare(File obj1, File obj2) {
            return obj1.getName().toLowerCase().compareTo(obj2.getName().toLowerCase());
        }
    };


    /**
     * Puts the path in the argument bundle so the framework can hand it back if it recreates the
     * fragment; onCreateDialog expects this bundle to be present.
     */
    public static ExportDialogFragment newInstance(String sourceDirStr) {
        ExportDialogFragment fragment = new ExportDialogFragment();

        Bundle args = new Bundle();
        args.putString("sourceDirStr", sourceDirStr);
        fragment.setArguments(args);

        return fragment;
    }


    /**
     * The framework recreates fragments through this no-argument constructor.
     */
    public ExportDialogFragment() {}


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Export to directory");

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_export, null);
        builder.setView(v);

        // Both fields must be set before the adapter is built, because its constructor lists
        // currentDir straight away; each new dialog starts at the storage root.
        rootDir = new File(externalStorageRoot);
        currentDir = new File(externalStorageRoot);
        final File sourceDir = new File(getArguments().getString("sourceDirStr"));

        final RecyclerView lv_files = v.findViewById(R.id.list_export);
        lv_files.setLayoutManager(new LinearLayoutManager(getActivity()));
        lv_files.setAdapter(new ExportAdapter());

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ExportDialogFragment.this.dismiss();
            }
        });
        // currentDir is read only when OK is clicked, so it reflects the last folder the user
        // opened.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((MainActivity) getActivity()).exportFiles(sourceDir, currentDir);
            }
        });

        return builder.create();
    }




    public class ExportAdapter extends RecyclerView.Adapter<ExportAdapter.ExportViewHolder> {
        private List<File> files;

        ExportAdapter() {
            // listFiles returns null when the path can't be listed, and that case becomes an empty
            // listing.
            File[] listing = currentDir.listFiles();
            files = new ArrayList<>(Arrays.asList(listing != null ? listing : new File[0]));
            Collections.sort(files, fileNameComparator);
            try {
                // Below the storage root, the first entry leads back to the parent directory
                if (!currentDir.getCanonicalPath().equals(rootDir.getCanonicalPath())) {
                    // The parent is prepended after sorting, so it stays at index 0, where
                    // onBindViewHolder relabels it.
                    files.add(0, currentDir.getParentFile());
                }
            } catch (IOException e) {
                // If canonicalisation fails, the parent row is simply left out.
                e.printStackTrace();
            }
        }

        /**
         * Rebuilds the list in place with the same steps as the constructor and also replaces the
         * fragment's currentDir, which the OK button reads later.
         */
        private void changeDirectory(File newDir) {
            currentDir = newDir;
            files.clear();
            File[] listing = currentDir.listFiles();
            if (listing != null) {
                Collections.addAll(files, listing);
            }
            Collections.sort(files, fileNameComparator);
            try {
                if (!currentDir.getCanonicalPath().equals(rootDir.getCanonicalPath())) {
                    files.add(0, currentDir.getParentFile());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Rebinds all rows, since the whole list has changed.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return files.size();
        }

        @Override
        public void onBindViewHolder(ExportViewHolder holder, int position) {
            // The listener is set on every bind because a reused holder would otherwise keep the
            // previous file's listener.
            final File file = files.get(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (file.isDirectory()) {
                        changeDirectory(file);
                    }
                }
            });

            ImageView iv_icon = holder.itemView.findViewById(R.id.iv_exportdialog_icon);
            TextView textView = holder.itemView.findViewById(R.id.tv_exportdialog_filename);

            if (file.isDirectory()) {
                iv_icon.setImageDrawable(ExportDialogFragment.this.getActivity().getResources().getDrawable(R.drawable.ic_folder_black_48dp));
            }
            else {
                iv_icon.setImageDrawable(ExportDialogFragment.this.getActivity().getResources().getDrawable(R.drawable.ic_insert_drive_file_black_48dp));
            }

            textView.setText(file.getName());
            // Row 0 is the parent only below the root, so the root check is repeated here. For
            // example, inside root/Music, row 0 is the root folder and shows ".." instead of its
            // own name.
            if (position == 0) {
                try {
                    if (!currentDir.getCanonicalPath().equals(rootDir.getCanonicalPath()))
                        textView.setText("..");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public ExportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layout = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_exportdialog, parent, false);
            return new ExportViewHolder(layout);
        }

        class ExportViewHolder extends RecyclerView.ViewHolder {
            /**
             * Holds the same view as the inherited itemView field.
             */
            View itemView;

            ExportViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }
        }
    }





}
