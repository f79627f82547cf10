package es.telbelia.solutions.comicreader.utils;

import android.content.Context;

import es.telbelia.solutions.comicreader.R;

public class UIUtils {

	/**
	 * The layout of the rows of the action bar's navigation list.
	 */
	public static int getDropDownActionBarStyle() {
		return R.layout.support_simple_spinner_dropdown_item;
	}

	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
