/*
 * Shows up to six emergency sliders, each tied to a phone number read once from AppSettings when
 * the activity is created. On every resume each slider is reset to zero, and a slider and its
 * label are hidden when their number is empty. When the user releases a slider,
 * onStopTrackingTouch picks that slider's number by view id. handleSliderMovement then either
 * snaps the slider to full and opens the dialer with that number, or snaps it back to zero. The
 * options menu is suppressed when the screen was opened from the login screen; otherwise it only
 * loses its own emergency entry.
 */
package za.co.jalravia.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;

import com.actionbarsherlock.view.Menu;

import za.co.jalravia.R;
import za.co.jalravia.domains.EmergencyNumbersSet;
import za.co.jalravia.utils.AppSettings;

public class EmergencyWindow extends BaseActivity implements SeekBar.OnSeekBarChangeListener {
	
	/**
	 * Set in onCreate and only read afterwards, by onResume and the release handler; the lifecycle
	 * runs onCreate before onResume, so it is always set when they use it.
	 */
	private EmergencyNumbersSet emergencyNumbers;
	/**
	 * True only when LoginWindow.doEmergency opened this screen; onCreateOptionsMenu then shows no
	 * menu at all.
	 */
	private boolean fromLoginWindow = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		super.setContentView(R.layout.emergency_window_layout);
		
		super.setWindowTitle(getString(R.string.window_title_emergency));
		
		((SeekBar) findViewById(R.id.emerg_request_srv_assist)).setThumbOffset(-4);
		((SeekBar) findViewById(R.id.emerg_roadside_assist)).setThumbOffset(-4);
		((SeekBar) findViewById(R.id.emerg_medical_assist)).setThumbOffset(-4);
        ((SeekBar) findViewById(R.id.emerg_request_medicalAndRoadside_assist)).setThumbOffset(-4);
        ((SeekBar) findViewById(R.id.emerg_personalConcierge_assist)).setThumbOffset(-4);
        ((SeekBar) findViewById(R.id.emerg_customer_assistance)).setThumbOffset(-4);
		
		((SeekBar) findViewById(R.id.emerg_request_srv_assist)).setOnSeekBarChangeListener(this);
		((SeekBar) findViewById(R.id.emerg_roadside_assist)).setOnSeekBarChangeListener(this);
		((SeekBar) findViewById(R.id.emerg_medical_assist)).setOnSeekBarChangeListener(this);
		((SeekBar) findViewById(R.id.emerg_request_medicalAndRoadside_assist)).setOnSeekBarChangeListener(this);
        ((SeekBar) findViewById(R.id.emerg_personalConcierge_assist)).setOnSeekBarChangeListener(this);
        ((SeekBar) findViewById(R.id.emerg_customer_assistance)).setOnSeekBarChangeListener(this);
		
		// Numbers are read once per creation of the activity; every later lookup reuses this
		// object.
		emergencyNumbers = new AppSettings(getApplicationContext()).getEmergencyNumbers();
		
		// The hasExtra guard and the false default both leave the field false when the extra is
		// absent.
		if (getIntent().hasExtra(LoginWindow.INTENT_EXTRA_FROM_LOGIN_WINDOW)) fromLoginWindow = getIntent().getBooleanExtra(LoginWindow.INTENT_EXTRA_FROM_LOGIN_WINDOW, false);
	}

	@Override
	protected void onResume() {
		// Each block resets one slider so a half-dragged one does not stay part-way after
		// returning from the dialer. For example, if getMedicalAssistanceNumber() is null or "",
		// TextUtils.isEmpty is true and that slider and its label are set to GONE. Nothing here
		// makes them visible again while the activity lives.
		SeekBar slider = (SeekBar) findViewById(R.id.emerg_request_srv_assist);
		slider.setProgress(0);
		if (android.text.TextUtils.isEmpty(emergencyNumbers.getRecoveryAssistanceNumber())) {
			slider.setVisibility(View.GONE);
			findViewById(R.id.tv_emerg_request_srv_assist).setVisibility(View.GONE);
		}
		slider = (SeekBar) findViewById(R.id.emerg_roadside_assist);
		slider.setProgress(0);
		if (android.text.TextUtils.isEmpty(emergencyNumbers.getRoadsideAssistanceNumber())) {
			slider.setVisibility(View.GONE);
			findViewById(R.id.tv_emerg_roadside_assist).setVisibility(View.GONE);
		}
		slider = (SeekBar) findViewById(R.id.emerg_medical_assist);
		slider.setProgress(0);
		if (android.text.TextUtils.isEmpty(emergencyNumbers.getMedicalAssistanceNumber())) {
			slider.setVisibility(View.GONE);
			findViewById(R.id.tv_emerg_medical_assist).setVisibility(View.GONE);
		}
		slider = (SeekBar) findViewById(R.id.emerg_request_medicalAndRoadside_assist);
		slider.setProgress(0);
		if (android.text.TextUtils.isEmpty(emergencyNumbers.getRoadsideAndMedicalNumber())) {
			slider.setVisibility(View.GONE);
			findViewById(R.id.tv_emerg_request_medicalAndRoadside_assist).setVisibility(View.GONE);
		}
        slider = (SeekBar) findViewById(R.id.emerg_personalConcierge_assist);
        slider.setProgress(0);
        if (android.text.TextUtils.isEmpty(emergencyNumbers.getPersonalConciergeNumber())) {
            slider.setVisibility(View.GONE);
            findViewById(R.id.tv_emerg_personalConcierge_assist).setVisibility(View.GONE);
        }
        slider = (SeekBar) findViewById(R.id.emerg_customer_assistance);
        slider.setProgress(0);
        if (android.text.TextUtils.isEmpty(emergencyNumbers.getCustomerAssistance())) {
            slider.setVisibility(View.GONE);
            findViewById(R.id.tv_emerg_customer_assistance).setVisibility(View.GONE);
        }

		super.onResume();
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Dispatch is by view id, and only on release, so dragging alone never dials; an id not
		// listed here is ignored.
		if (seekBar.getId() == R.id.emerg_medical_assist) {
			handleSliderMovement(seekBar, emergencyNumbers.getMedicalAssistanceNumber());
		} else if (seekBar.getId() == R.id.emerg_request_srv_assist) {
			handleSliderMovement(seekBar, emergencyNumbers.getRecoveryAssistanceNumber());
		} else if (seekBar.getId() == R.id.emerg_roadside_assist) {
			handleSliderMovement(seekBar, emergencyNumbers.getRoadsideAssistanceNumber());
		} else if (seekBar.getId() == R.id.emerg_request_medicalAndRoadside_assist) {
			handleSliderMovement(seekBar, emergencyNumbers.getRoadsideAndMedicalNumber());
        }  else if (seekBar.getId() == R.id.emerg_personalConcierge_assist) {
            handleSliderMovement(seekBar, emergencyNumbers.getPersonalConciergeNumber());
        }  else if (seekBar.getId() == R.id.emerg_customer_assistance) {
            handleSliderMovement(seekBar, emergencyNumbers.getCustomerAssistance());
        }
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {		
	}
	
	/**
	 * A release at progress 50 or more counts as a full swipe. For example, releasing at 72 jumps
	 * to 100 and opens the dialer, while releasing at 49 drops back to 0.
	 */
	private void handleSliderMovement(SeekBar seekBar, String emergencyNumber) {
		if (seekBar.getProgress() > 49) {
			seekBar.setProgress(100);
			// ACTION_DIAL only fills in the number in the dialer; the user still has to place the
			// call.
			Intent dial = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:" + emergencyNumber));
			startActivity(dial);
		} else {
			seekBar.setProgress(0);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown for this activity.
		if (fromLoginWindow) {
			return false;
		}
		super.onCreateOptionsMenu(menu);
		// The base menu is built first; then the emergency entry is removed because the user is
		// already on this screen.
		menu.removeItem(R.id.menuitem_emergency);
		return true;
	}

}
