/*
 * List adapter for the file chooser that builds one row per FileItem and picks the row layout and
 * left-hand icon from the item's type. Files get a checkable multiple-choice row with a comic
 * icon, the ".." row gets an up icon, and other directories get a plain row with no icon.
 */
package es.telbelia.solutions.comicreader.ui.filechooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.telbelia.solutions.comicreader.R;

import java.util.List;

public class FileChooserAdapter extends ArrayAdapter<FileItem> {
    
    /**
     * Name of the go-up row. FileChooserBuilder matches clicks against it.
     */
    static final String PARENT_DIRECTORY = "..";

    public FileChooserAdapter(Context context, int resource, int textViewResourceId, List<FileItem> objects) {
        super(context, resource, textViewResourceId, objects);
    }
    
    /**
     * Using the enum ordinal as the view type keeps file and directory rows in separate recycling
     * pools, so a recycled convertView already has the layout that matches its item.
     */
    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType().ordinal();
    }
    
    /**
     * Must cover every ordinal that getItemViewType can return; adding an enum constant grows this
     * count with it.
     */
    @Override
    public int getViewTypeCount() {
        return FileTypeEnum.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        FileItem item = getItem(position);
        // Inflation happens only when no row is recycled; otherwise the layout choice relies on
        // convertView already being of the same view type.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (getItemViewType(position) == FileTypeEnum.FILE.ordinal()) {
                v = vi.inflate(android.R.layout.select_dialog_multichoice, null);
            } else {
                v = vi.inflate(android.R.layout.select_dialog_item, null);
            }
        }
        if (v instanceof TextView) {
            TextView tw = (TextView) v;
            String fileName = item.getName();
            tw.setText(fileName);
            if (getItem(position).getType() == FileTypeEnum.FILE) {
                tw.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_comic_book_24, 0, 0, 0);
            } else if (PARENT_DIRECTORY.equals(fileName)) {
                tw.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_up_24, 0, 0, 0);
            } else {
                // Clearing the drawable matters because a recycled directory row may still carry
                // the up icon from an earlier ".." row.
                tw.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
        return v;
    }
}
