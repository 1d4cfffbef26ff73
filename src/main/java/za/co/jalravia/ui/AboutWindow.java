/*
 * Activity that shows the app version and an HTML about text with tappable links.
 */
package za.co.jalravia.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import za.co.jalravia.R;

public class AboutWindow extends BaseActivity {
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.about);
		super.setWindowTitle(super.getString(R.string.window_title_about));

		// Version
		final TextView textVersion = (TextView) super
				.findViewById(R.id.about_version_text);
		textVersion.setText(super.getAppVersion());

		final TextView textView = (TextView) super.findViewById(R.id.about_text);

		// Make the TextView Html.
		textView.setText(Html.fromHtml(getString(R.string.about_description)));
		// Without LinkMovementMethod, links produced by Html.fromHtml are displayed but do not
		// respond to taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
