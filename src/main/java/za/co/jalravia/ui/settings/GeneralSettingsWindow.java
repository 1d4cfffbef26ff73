/*
 * Shows the general settings screen and writes each change into AppSettings as soon as it happens,
 * with no separate save step. The refresh-rate spinner stores its chosen position, which
 * AppSettings later turns into seconds. The checkbox stores whether GPS coordinates are shown.
 */
package za.co.jalravia.ui.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import za.co.jalravia.R;
import za.co.jalravia.ui.BaseActivity;
import za.co.jalravia.utils.AppSettings;

public class GeneralSettingsWindow extends BaseActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.generalsettingswindow);

        super.setWindowTitle(super.getString(R.string.window_title_general));

        // All reads and writes below go through this instance, so the values loaded into the
        // widgets come from the same preferences file that the listeners write to.
        this.appSettings = new AppSettings(this);

        Spinner refreshRateSpinner = (Spinner) super.findViewById(R.id.general_settings_refresh_rate_spinner);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.general_settings_refresh_rate_options_labels, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        refreshRateSpinner.setAdapter(adapter);
        // The stored value is a spinner position, so it is used directly as the selection index.
        // The label array's order must line up with getRefreshIntervalInSeconds, where position 0
        // means 60 seconds.
        refreshRateSpinner.setSelection(appSettings.getRefreshInterval());
        refreshRateSpinner.setOnItemSelectedListener(this);

        CheckBox gpsCoords = (CheckBox) findViewById(R.id.general_settings_show_gps_checkbox);
        gpsCoords.setChecked(appSettings.getShowGps());
        gpsCoords.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appSettings.setShowGps(isChecked);
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

        Log.d("Tracker", "Item Selected {pos=" + position + ",id=" + id + "}");
        // The position is saved as it is; position 2, for example, becomes (2+1)*60 = 180 seconds
        // when read back through getRefreshIntervalInSeconds.
        this.appSettings.setRefreshInterval(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

        // Nothing really to do

    }

}
