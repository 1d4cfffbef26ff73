package za.co.jalravia.ui.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import za.co.jalravia.R;
import za.co.jalravia.domains.Vehicle;
import za.co.jalravia.utils.Views;

/**
 * The vehicle list's rows: status icon, registration, alias, location and a tick box. The rows
 * can be filtered by text; ticked vehicles stay ticked while they are filtered out.
 */
public class VehicleAdapter extends BaseAdapter {

	/**
	 * Told of every change of the ticked vehicles and of a click on a row.
	 */
	public interface Listener {
		/**
		 * @param allSelected
		 *            every row shown is ticked
		 */
		void onSelectedVehiclesCountChanged(int count, boolean allSelected);

		void onVehicleClick(Vehicle vehicle);
	}

	private final Context context;
	private final Listener listener;
	private final List<Vehicle> vehicles;
	private List<Vehicle> shownVehicles;
	/** Vehicles are equal by id, so a kept selection matches refreshed vehicles. */
	private final Set<Vehicle> selected = new HashSet<Vehicle>();

	public VehicleAdapter(Context context, List<Vehicle> vehicles, Listener listener) {
		this(context, vehicles, listener, Collections.<Vehicle> emptyList());
	}

	/**
	 * Starts with the vehicles of the list that are in selectedVehicles ticked.
	 */
	public VehicleAdapter(Context context, List<Vehicle> vehicles, Listener listener, Collection<Vehicle> selectedVehicles) {
		this.context = context;
		this.vehicles = vehicles;
		this.shownVehicles = vehicles;
		this.listener = listener;
		selected.addAll(selectedVehicles);
		selected.retainAll(vehicles);
		selectionChanged();
	}

	@Override
	public int getCount() {
		return shownVehicles.size();
	}

	@Override
	public Vehicle getItem(int position) {
		return shownVehicles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewGroup row = (ViewGroup) convertView;
		if (row == null) {
			row = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.vehicle_list_item, parent, false);
		}
		final Vehicle vehicle = getItem(position);
		((ImageView) row.findViewById(R.id.vehicle_list_item_icon)).setImageResource(vehicle.getCurrentStatus().getStatusIconId());
		Views.bind(row, R.id.vehicle_list_item_registration, vehicle.registrationNumber);
		Views.bind(row, R.id.vehicle_list_item_alias, vehicle.alias, true);
		Views.bind(row, R.id.vehicle_list_item_location, vehicle.location);

		CheckBox tick = (CheckBox) row.findViewById(R.id.vehicle_list_item_tick);
		tick.setChecked(selected.contains(vehicle));
		tick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((CheckBox) v).isChecked()) {
					selected.add(vehicle);
				} else {
					selected.remove(vehicle);
				}
				selectionChanged();
			}
		});
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onVehicleClick(vehicle);
			}
		});
		return row;
	}

	/**
	 * Ticks every row shown.
	 */
	public void selectAll() {
		selected.addAll(shownVehicles);
		selectionChanged();
		notifyDataSetChanged();
	}

	/**
	 * Unticks every vehicle, shown or not.
	 */
	public void deselectAll() {
		selected.clear();
		selectionChanged();
		notifyDataSetChanged();
	}

	/**
	 * Shows only the vehicles whose registration, alias or location contains the text, ignoring
	 * case and the text's outer spaces; blank text shows all.
	 */
	public void filterData(String text) {
		String search = text.trim().toLowerCase();
		List<Vehicle> found = new ArrayList<Vehicle>();
		for (Vehicle vehicle : vehicles) {
			if ((vehicle.registrationNumber + '\n' + vehicle.alias + '\n' + vehicle.location).toLowerCase().contains(search)) {
				found.add(vehicle);
			}
		}
		Log.d("Tracker", "VehicleAdapter::filterData() {text=" + text + ",found=" + found.size() + '}');
		shownVehicles = found;
		selectionChanged();
		notifyDataSetChanged();
	}

	/**
	 * @return the ticked vehicles in list order, whether shown or filtered out
	 */
	public ArrayList<Vehicle> getSelectedVehicles() {
		ArrayList<Vehicle> selection = new ArrayList<Vehicle>();
		for (Vehicle vehicle : vehicles) {
			if (selected.contains(vehicle)) {
				selection.add(vehicle);
			}
		}
		return selection;
	}

	private void selectionChanged() {
		listener.onSelectedVehiclesCountChanged(selected.size(), !shownVehicles.isEmpty() && selected.containsAll(shownVehicles));
	}
}
