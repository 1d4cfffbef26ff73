package za.co.jalravia.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * An ArrayAdapter that inflates the given row layout and lets an ObjectMapper fill each row from
 * its item. The list is used as given, not copied.
 * 
 * @param <T>
 *            the item type
 * @param <V>
 *            the type of the row layout's root view
 */
public class ObjectArrayAdapter<T, V extends View> extends ArrayAdapter<T> {

	/**
	 * Fills one row view from one item.
	 */
	public interface ObjectMapper<T, V extends View> {
		void map(V view, T data);
	}

	private final int rowLayoutId;
	private final ObjectMapper<T, V> mapper;

	public ObjectArrayAdapter(Context context, int rowLayoutId, List<T> items, ObjectMapper<T, V> mapper) {
		super(context, rowLayoutId, items);
		this.rowLayoutId = rowLayoutId;
		this.mapper = mapper;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(rowLayoutId, parent, false);
		}
		mapper.map((V) view, getItem(position));
		return view;
	}
}
