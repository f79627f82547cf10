/*
 * Backs the page picker dialog. Each item is a thumbnail file path, shown as an image with its
 * 1-based page number, and the one position set through markItem is painted with a focus
 * background.
 */
package es.telbelia.solutions.comicreader.view.adapters;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.telbelia.solutions.comicreader.R;

import java.io.File;

public class CurrentComicPageListAdapter extends ArrayAdapter<String> {

	private final Context context;
	/**
	 * -1 marks no row, since positions start at 0.
	 */
	private int markedItem = -1;

	public CurrentComicPageListAdapter(Context context, String[] pages) {
		super(context, R.layout.current_comic_pages_item, pages);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.current_comic_pages_item, parent, false);
		}
		String item = getItem(position);
		
		ImageView cover = (ImageView)convertView.findViewById(R.id.current_comic_page_cover);
		cover.setImageURI(Uri.fromFile(new File(item)));

		TextView label = (TextView) convertView.findViewById(R.id.current_comic_page_label);
		label.setText(Integer.toString(position+1));

		// Unmarked rows are reset to transparent; otherwise a recycled view could keep the
		// highlight of the row it showed before.
		if (position == markedItem) {
			convertView.setBackgroundResource(R.drawable.list_selector_background_focus2);
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		return convertView;
	}

	/**
	 * This does not notify the list, so the mark only affects views built afterwards. ResumeView
	 * sets it before the dialog is shown.
	 */
	public void markItem(int position) {
		markedItem = position;
	}
}
