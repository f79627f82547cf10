/*
 * Builds the library list, one row per folder, each holding a horizontal list of its comics backed
 * by a LibraryComicsListAdapter. Child adapters are cached by folder label in comicAdapters and
 * survive row recycling until notifyDataSetInvalidated clears them. The click and long-click
 * listeners and the context menu registrator are given once at construction and passed on to each
 * row or child adapter. updateComicItem redraws the folder rows when a cached comic changes.
 */
package es.telbelia.solutions.comicreader.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;

import es.telbelia.solutions.comicreader.R;
import es.telbelia.solutions.comicreader.ui.menus.ContextMenuRegistrator;
import es.telbelia.solutions.comicreader.view.vo.LibraryFolderVO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LibraryListAdapter extends ArrayAdapter<LibraryFolderVO> {

	private final Context context;
	private final AdapterView.OnItemClickListener onComicSelected;
	private final View.OnLongClickListener onLongClickComic;
	final View.OnLongClickListener onLongClickFolder;
	/**
	 * Keyed by folder label, so folders with equal labels share the adapter built from whichever
	 * was bound first.
	 */
	private final Map<String, LibraryComicsListAdapter> comicAdapters = new HashMap<String, LibraryComicsListAdapter>();
	private final ContextMenuRegistrator contextMenuRegistrator;

	public LibraryListAdapter(Context context, List<LibraryFolderVO> data, AdapterView.OnItemClickListener onComicSelected,
			View.OnLongClickListener onLongClickComic, View.OnLongClickListener onLongClickFolder, ContextMenuRegistrator contextMenuRegistrator) {
		super(context, R.layout.library_list_item, data);
		this.context = context;
		this.onComicSelected = onComicSelected;
		this.onLongClickComic = onLongClickComic;
		this.onLongClickFolder = onLongClickFolder;
		this.contextMenuRegistrator = contextMenuRegistrator;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LibraryFolderVO item = getItem(position);

		View view;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.library_list_item, parent, false);
		} else {
			view = convertView;
		}

		// On first bind, a new child adapter gets the folder's comic list and the comic long-click
		// listener.
		LibraryComicsListAdapter itemAdapter = comicAdapters.get(item.getLabel());
		if (itemAdapter == null) {
			itemAdapter = new LibraryComicsListAdapter(context, item.getComics(), contextMenuRegistrator);
			itemAdapter.setOnLongClickListener(onLongClickComic);
			comicAdapters.put(item.getLabel(), itemAdapter);
		}

		HorizontalListView comicList = (HorizontalListView)view.findViewById(R.id.library_list_item_comic_list);
		// A recycled row may still hold another folder's adapter; in that case the adapter and
		// item click listener are swapped in. Otherwise the same adapter is only told to refresh
		// its items.
		if (comicList.getAdapter() != itemAdapter) {
			comicList.setAdapter(itemAdapter);
			comicList.setOnItemClickListener(onComicSelected);
		} else {
			itemAdapter.notifyDataSetChanged();
		}
		
		view.setTag(item);

		TextView tvFolderName = (TextView)view.findViewById(R.id.library_list_item_folder_name);
		tvFolderName.setText(item.getLabel());
		
		TextView tvFolderItems = (TextView)view.findViewById(R.id.library_list_item_folder_items);
		// The count shown is the size of the folder's comic list; for example, 12 comics show
		// "12".
		tvFolderItems.setText(Integer.toString(item.getComics().size()));

		final View rowView = view;
		if (onLongClickFolder != null) {
			// As with comics, the row view is handed on so the listener can read the folder from
			// its tag, and the long click is consumed.
			tvFolderName.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					onLongClickFolder.onLongClick(rowView);
					return true;
				}
			});
		}
		
		return view;
	}

	@Override
	public void notifyDataSetInvalidated() {
		comicAdapters.clear();
		super.notifyDataSetInvalidated();
	}

	/**
	 * Scans each cached child adapter for the id and, for each adapter that holds it, calls
	 * notifyDataSetChanged on this outer list. The rebinds then refresh the child adapters already
	 * attached. An id found in no cached adapter changes nothing.
	 */
	public void updateComicItem(String comicId) {
		for(LibraryComicsListAdapter comicAdapter : comicAdapters.values()) {
			boolean updated = false;
			for(int i=0; i<comicAdapter.getCount() && !updated; i++) {
				if (comicAdapter.getItem(i).getId().equals(comicId)) {
					updated = true;
				}
			}
			if (updated) {
				notifyDataSetChanged();
			}
		}
	}
}
