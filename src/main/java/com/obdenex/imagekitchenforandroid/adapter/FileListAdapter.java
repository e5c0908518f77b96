/*
 * Feeds a list view with one row per File, showing its name, a permission text, a symlink text and
 * an icon chosen from its type. The permission and symlink texts are not read from the file. They
 * come from two maps supplied by the caller and are looked up by the bare file name, so the caller
 * must key both maps that way. Rows are reused through convertView, and each field is rewritten on
 * every call so nothing from a previous file stays on screen.
 */
package com.obdenex.imagekitchenforandroid.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdenex.imagekitchenforandroid.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class FileListAdapter extends ArrayAdapter<File> {
    private Context context;
    private List<File> files;
    /**
     * Keyed by file name only, so two files with the same name in different directories share one
     * entry; the same holds for symlinks.
     */
    private HashMap<String,String> permissions;
    private HashMap<String,String> symlinks;

    public FileListAdapter(Context context, List<File> files, HashMap<String,String> permissions, HashMap<String,String> symlinks) {
        super(context, 0, files);
        this.context = context;
        this.files = files;
        this.permissions = permissions;
        this.symlinks = symlinks;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate only when the list has no row to reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_main_list, parent, false);
        }

        File file = files.get(position);

        TextView tv_filename = convertView.findViewById(R.id.tv_exportdialog_filename);
        tv_filename.setText(file.getName());

        TextView tv_permission = convertView.findViewById(R.id.file_permission);
        tv_permission.setText(permissions.get(file.getName()));

        TextView tv_symlink = convertView.findViewById(R.id.file_symlink);
        tv_symlink.setText(symlinks.get(file.getName()));

        // Pick an icon from the file type, guessed by name and location
        ImageView iv_icon = convertView.findViewById(R.id.iv_exportdialog_icon);
        // Checks run top to bottom and the first match wins. Suffix tests are case-sensitive and
        // need no dot, so "init.rc" gets the text icon before the exact "init" test is reached,
        // while "Photo.PNG" in an ordinary folder falls through to the plain file icon.
        if (file.isDirectory()) {
            iv_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_folder_black_48dp));
        }
        else if (file.getName().endsWith("apk")) {
            iv_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_android_black_48dp));
        }
        else if (file.getName().endsWith("rc") || file.getName().endsWith("prop")) {
            iv_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_description_black_48dp));
        }
        else if (file.getName().endsWith("png") || file.getName().endsWith("jpg") || file.getName().endsWith("jpeg")) {
            iv_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_image_black_48dp));
        }
        else if (file.getName().equals("init") || file.getName().equals("charger") || file.getName().equals("sepolicy")
                || file.getParentFile().getName().equals("sbin")
                || file.getParentFile().getName().equals("supersu")) {
            // Also reached for any file whose parent directory is named sbin or supersu, unless an
            // earlier suffix test matched first; for example, sbin/foo.prop keeps the text icon.
            iv_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_binary_file_black_48dp));
        }
        else {
            iv_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_insert_drive_file_black_48dp));
        }

        return convertView;
    }
}
