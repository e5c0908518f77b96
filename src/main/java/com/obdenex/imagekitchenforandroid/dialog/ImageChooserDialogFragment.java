/*
 * Lets the user walk external storage from its root and pick a single file, which is passed to
 * MainActivity.processImageAsync before the dialog closes. Unlike the export dialog, the folder
 * being shown lives only in the adapter, and there is no OK button. A tap on a file is the choice,
 * while a tap on a folder, including the ".." row below the root, lists that folder instead. The
 * dialog reuses the export dialog's layouts for itself and its rows, and entries are sorted
 * case-insensitively by name.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImageChooserDialogFragment extends DialogFragment {
    private static final String externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * At this folder, compared by canonical path, the list gets no parent row, so the ".." row
     * can't climb above it.
     */
    private File rootDir;

    private Comparator<File> fileNameComparator = new Comparator<File>() {
        @Override
        public int compare(File obj1, File obj2) {
            return obj1.getName().toLowerCase().compareTo(obj2.getName().toLowerCase());
        }
    };

    /**
     * No arguments are needed, because browsing always starts at the storage root.
     */
    public static ImageChooserDialogFragment newInstance() {
        return new ImageChooserDialogFragment();
    }

    public ImageChooserDialogFragment() {}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select an image");

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_export, null);
        builder.setView(v);

        // Set before the adapter is created, because the adapter's constructor compares against
        // it.
        rootDir = new File(externalStorageRoot);

        final RecyclerView lv_files = v.findViewById(R.id.list_export);
        lv_files.setLayoutManager(new LinearLayoutManager(getActivity()));
        lv_files.setAdapter(new ImageChooserAdapter());

        // The only button is cancel; a choice is made by tapping a file row.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ImageChooserDialogFragment.this.dismiss();
            }
        });

        return builder.create();
    }




    public class ImageChooserAdapter extends RecyclerView.Adapter<ImageChooserAdapter.ImageChooserViewHolder> {
        private File currentDir;
        private List<File> entries;

        ImageChooserAdapter() {
            // Every new adapter starts at the storage root and keeps no memory of earlier
            // browsing.
            currentDir = new File(externalStorageRoot);
            entries = new ArrayList<>();
            File[] listing = currentDir.listFiles();
            // A null listing, which listFiles returns for a folder it can't list, leaves the list
            // empty.
            if (listing != null) {
                Collections.addAll(entries, listing);
            }
            Collections.sort(entries, fileNameComparator);
            try {
                // Below the storage root, the first entry leads back to the parent directory
                if (!currentDir.getCanonicalPath().equals(rootDir.getCanonicalPath())) {
                    // Added after sorting so the parent stays first, where onBindViewHolder labels
                    // it "..".
                    entries.add(0, currentDir.getParentFile());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Repeats the constructor's steps for the new folder, then asks the list to rebind every
         * row.
         */
        private void changeDirectory(File newDir) {
            currentDir = newDir;
            entries.clear();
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
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        @Override
        public void onBindViewHolder(ImageChooserViewHolder holder, int position) {
            final File file = entries.get(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any non-directory is accepted, with no check of its type, and the dialog
                    // closes right after the call.
                    if (!file.isDirectory()) {
                        ((MainActivity) getActivity()).processImageAsync(file);
                        ImageChooserDialogFragment.this.dismiss();
                    }
                    else {
                        changeDirectory(file);
                    }
                }
            });

            ImageView iv_icon = holder.itemView.findViewById(R.id.iv_exportdialog_icon);
            TextView textView = holder.itemView.findViewById(R.id.tv_exportdialog_filename);

            if (file.isDirectory()) {
                iv_icon.setImageDrawable(ImageChooserDialogFragment.this.getActivity().getResources().getDrawable(R.drawable.ic_folder_black_48dp));
            }
            else {
                iv_icon.setImageDrawable(ImageChooserDialogFragment.this.getActivity().getResources().getDrawable(R.drawable.ic_insert_drive_file_black_48dp));
            }

            textView.setText(file.getName());
            // Row 0 is the parent only below the root, so the root check is repeated before
            // relabelling; at the root, row 0 keeps its real name.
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
        public ImageChooserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layout = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_exportdialog, parent, false);
            return new ImageChooserViewHolder(layout);
        }

        class ImageChooserViewHolder extends RecyclerView.ViewHolder {
            /**
             * Holds the same view as the inherited itemView field.
             */
            View itemView;

            ImageChooserViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }
        }
    }




}
