/*
 * Presents the settings menu: a list whose rows open the general or user-details settings screens,
 * plus an options menu with a logout item. The row labels come from a fixed array and the click
 * handler maps row positions to screens, so both must stay in the same order. The options menu
 * hides the settings entry on this screen and routes the logout item to the base activity's
 * logout.
 */
package za.co.jalravia.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import za.co.jalravia.R;
import za.co.jalravia.ui.BaseActivity;

public class MainSettingsWindow extends BaseActivity {

	/**
	 * Called when the activity is first created.
	 *
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.mainsettingswindow);

		super.setWindowTitle(super.getString(R.string.window_title_settings));

		TextView appVersionLabel = (TextView) super.findViewById(R.id.settings_appversion_label);
		appVersionLabel.setText(super.getAppVersion());

		// Create the list of options
		String[] options = { "General", "User Details" };

		ListView optionsList = (ListView) findViewById(R.id.optionsList);

		// Construct the ArrayAdapter with the choices array
		ArrayAdapter<String> choicesAdapter =
				new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, options);
		optionsList.setAdapter(choicesAdapter);

		// set ListView's behavior when clicked
		optionsList.setOnItemClickListener(new OptionListEventHandler());
	}

	class OptionListEventHandler implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Dispatch goes by position, not by label, so inserting a row into the options array
            // without updating these cases would open the wrong screen.
            switch (position) {
            case 0 : // "General"
                startActivity(GeneralSettingsWindow.class);
                break;
            case 1 : // "User Details"
                startActivity(UserDetailsSettingsWindow.class);
                break;
            default:
                break;
            }
        }
    };

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The string resource id doubles as the item id, and onOptionsItemSelected compares
		// against that id to detect logout.
		menu.add(Menu.NONE, R.string.menu_logout_label, Menu.NONE,
				R.string.menu_logout_label).setIcon(R.drawable.ic_lock_power_off);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Since we know we are on the settings window we will prevent showing settings button.
		MenuItem settingsMenuItem = menu.findItem(R.id.menuitem_settings);
		// findItem looks the item up by id, so this relies on the settings item having been added
		// to the same menu before preparation.
		settingsMenuItem.setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if(item.getItemId() == R.string.menu_logout_label) {
			super.doLogout();
			result = true;
		} else {
			// Any item other than logout falls through to the base activity's handling.
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
}
