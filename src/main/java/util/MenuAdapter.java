package util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Menu items given as string resource ids: each row shows the string, and the item id is the
 * resource id, so a click can be told apart by it.
 */
public class MenuAdapter extends ArrayAdapter<Integer> {

	public final Context resContext;

	public MenuAdapter(Context context, int layoutRes, Integer[] stringResIds, Context resContext) {
		// a modifiable list, so that clear() works
		super(context, layoutRes, new ArrayList<>(Arrays.asList(stringResIds)));
		this.resContext = resContext;
	}

	@Override
	public long getItemId(int position) {
		return getItem(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		if (view instanceof TextView) {
			((TextView) view).setText(resContext.getString(getItem(position)));
		}
		return view;
	}
}
