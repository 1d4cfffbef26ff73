/*
 * Lets the user edit their username, default email and default phone number, prefilled from
 * AppSettings. Earlier entries are offered as autocomplete suggestions. Pressing update validates
 * the email, saves the username and email, then validates the phone number before saving it and
 * closing the screen.
 */
package za.co.jalravia.ui.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import za.co.jalravia.R;
import za.co.jalravia.ui.BaseActivity;
import za.co.jalravia.utils.ValidationUtils;

public class UserDetailsSettingsWindow extends BaseActivity {

	private EditText username;
	private AutoCompleteTextView email;
	private AutoCompleteTextView mobileNumber;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreateNoWindowTitle(savedInstanceState);

		super.setContentView(R.layout.userdetailssettingswindow);

		((TextView) findViewById(R.id.general_title)).setText(R.string.window_title_user_details);

		this.username = (EditText) findViewById(R.id.userdetailssettings_username_edit);
		username.setText(super.getAppSettings().getUsername(), TextView.BufferType.EDITABLE);

		// Both lists are per-user comma-separated histories. When none is stored they fall back to
		// the single default value, or to an empty array if that default is empty too.
		String[] emails = super.getAppSettings().getEmails();
		String[] phoneNumbers = super.getAppSettings().getPhoneNumbers();

		ArrayAdapter<String> emailAdapter =
				new ArrayAdapter<String>(this, R.layout.autocomplete_textview, emails);
		this.email = (AutoCompleteTextView) findViewById(R.id.autocomplete_email);
		email.setText(super.getAppSettings().getUserDefaultEmail(), TextView.BufferType.EDITABLE);
		email.setAdapter(emailAdapter);

		ArrayAdapter<String> phonenumberAdapter =
				new ArrayAdapter<String>(this, R.layout.autocomplete_textview, phoneNumbers);
		this.mobileNumber = (AutoCompleteTextView) findViewById(R.id.autocomplete_phonenumber);
		mobileNumber.setText(
				super.getAppSettings().getUserDefaultPhoneNumber(),
				TextView.BufferType.EDITABLE);
		mobileNumber.setAdapter(phonenumberAdapter);
	}

	/**
	 * A validation failure shows an error and keeps the screen open. The method must stay public
	 * with one View parameter if it is bound from a layout onClick attribute.
	 */
	public void onUpdateButton(View v) {
		String theUsername = username.getText().toString();
		String theEmail = email.getText().toString().trim();
		String thePhoneNumber = mobileNumber.getText().toString();

		if (!TextUtils.isEmpty(theEmail) && !ValidationUtils.validEmailAddress(theEmail)) {
			super.displayError(R.string.invalid_email);
		} else {
			// The username is saved first because the email and phone keys are built from the
			// current username, so they are stored under the name that is read back.
			super.getAppSettings().saveUsername(theUsername);
			super.getAppSettings().saveUserDefaultEmail(theEmail);
			// By this point the username and email are already written, so a rejected phone number
			// keeps those changes and leaves the stored phone number as it was.
			if (!isPhoneNumberValid(thePhoneNumber)) {
				super.displayError(R.string.invalid_phone_number);
			} else {
				super.getAppSettings().saveUserDefaultPhoneNumber(thePhoneNumber);
				finish();
			}
		}
	}

	private boolean isPhoneNumberValid(String phoneNumber) {
		// An empty number is accepted, and saving it sets the default to empty. Otherwise it must
		// start with "+27" and be exactly 12 characters: "+27" plus nine more characters passes,
		// while "+2712345" fails at length 8.
		return TextUtils.isEmpty(phoneNumber) || (phoneNumber.startsWith("+27") && phoneNumber.length() == 12);
	}
}
