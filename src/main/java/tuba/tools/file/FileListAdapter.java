/*
 * Adapter that renders each FileEntry as a row with a folder or file icon and a label, reusing
 * recycled row views. Directories get a leading slash, and the parent entry shows ".." instead of
 * its name.
 */
package tuba.tools.file;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tuba.tools.hexfull.R;

public class FileListAdapter extends ArrayAdapter<FileEntry> {

    public static final String TAG = FileListAdapter.class.getName();

    public FileListAdapter(Context context, List<FileEntry> objects) {
        // The zero resource and text-view ids go unused because getView inflates its own layout.
        super(context, 0, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileEntry item = getItem(position);
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Inflated without a parent, so layout parameters declared on the row's root are not
            // applied.
            convertView = inflater.inflate(R.layout.file_choiser_row, null);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.file_choiser_row_image);
        TextView textView = (TextView) convertView.findViewById(R.id.file_choiser_row_text);
        StringBuilder builder = new StringBuilder();
        // Checks the file system on every bind. A directory named docs shows "/docs", and a parent
        // directory entry shows "/..".
        if (item.getFile().isDirectory()) {
            imageView.setImageResource(R.drawable.ic_folder_white_24dp);
            builder.append("/");
        } else {
            imageView.setImageResource(R.drawable.ic_insert_drive_file_white_24dp);
        }
        if (item.isParent()) {
            builder.append("..");
        } else {
            builder.append(item.getFile().getName());
        }
        textView.setText(builder);
        return convertView;
    }

}
