/*
 * Binds ComicPreviewVO items to rows of one folder's comic list. Each row gets a label, download
 * progress, a read flag, a preview image chosen by preview status, and a highlight for the current
 * comic. Views are reused when given and refilled on each call. An optional long-click listener,
 * set through the setter, is forwarded from the label with the whole row. Each preview is
 * registered with the ContextMenuRegistrator.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import es.telbelia.solutions.comicreader.R;
import es.telbelia.solutions.comicreader.ui.menus.ContextMenuRegistrator;
import es.telbelia.solutions.comicreader.view.vo.ComicPreviewVO;

import java.io.File;
import java.util.List;

public class LibraryComicsListAdapter extends ArrayAdapter<ComicPreviewVO> {

	private final Context context;
	/**
	 * This listener is read at bind time, so it must be set before rows are built for their labels
	 * to get a long-click handler.
	 */
	View.OnLongClickListener onLongClickListener;
	private final ContextMenuRegistrator contextMenuRegistrator;

	public LibraryComicsListAdapter(Context context, List<ComicPreviewVO> data, ContextMenuRegistrator contextMenuRegistrator) {
		super(context, R.layout.library_comics_item, data);
		this.context = context;
		this.contextMenuRegistrator = contextMenuRegistrator;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.library_comics_item, parent, false);
		} else {
			view = convertView;
		}
		ComicPreviewVO item = getItem(position);
		// The item is stored as the tag of both the row and the preview, so the long-click and
		// context menu handlers can read the comic from the view they receive.
		view.setTag(item);
		
		TextView label = (TextView) view.findViewById(R.id.library_comics_item_label);
		label.setText(item.getLabel());
		ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.library_comics_item_progress);
		ImageView preview = (ImageView)view.findViewById(R.id.library_comics_item_preview);
		preview.setTag(item);

		if (item.isDownloading()) {
			progressBar.setVisibility(View.VISIBLE);
			// When not downloading, the bar is GONE rather than INVISIBLE, so it frees its space
			// in the row.
			progressBar.setProgress(item.getPercentage());
		} else {
			progressBar.setVisibility(View.GONE);
		}
			
		if (item.isCurrentComic()) {
			view.setBackgroundResource(R.drawable.list_selector_background_focus2);
		} else {
			view.setBackgroundColor(Color.TRANSPARENT);
		}
		
		ImageView flag = (ImageView) view.findViewById(R.id.library_comics_item_flag);
		// NORMAL clears both the visibility and the drawable, so a recycled row drops a read flag
		// left by its previous item.
		switch (item.getState()) {
		case NORMAL:
			flag.setVisibility(View.GONE);
			flag.setImageDrawable(null);
			break;

		case READ:
			flag.setVisibility(View.VISIBLE);
			flag.setImageResource(R.drawable.library_item_flag_read);
			break;
		}

		switch(item.getComicPreviewStatus()) {
		case PENDING:
			preview.setImageResource(R.drawable.preview_pending);
			break; 
		case EXTRACTING:
			preview.setImageResource(R.drawable.preview_extracting);
			break;
		case ANALYZING:
			preview.setImageResource(R.drawable.preview_analyzing);
			break;
		// Only DONE loads a file, turning the icon path into a file URI; the other states show
		// bundled drawables.
		case DONE:
			preview.setImageURI(Uri.fromFile(new File(item.getIcon())));
			break;
		case FAIL:
			preview.setImageResource(R.drawable.preview_failure);
			break;
		}
		
		// The row, not the label, is passed to the listener so it can read the item from the row
		// tag. Returning true consumes the long click.
		final View rowView = view;
		if (onLongClickListener != null) {
			label.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					onLongClickListener.onLongClick(rowView);
					return true;
				}
			});
		}
		// Registration runs on every bind, whether the row is new or recycled.
		contextMenuRegistrator.registerVierForContextMenu(preview);
		
		return view;
	}

	public View.OnLongClickListener getOnLongClickListener() {
		return onLongClickListener;
	}

	public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
		this.onLongClickListener = onLongClickListener;
	}
}
