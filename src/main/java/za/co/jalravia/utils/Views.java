package za.co.jalravia.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

public class Views {
    private Views() {
        super();
    }

    public static TextView bind(Activity cntx, int viewRsrcId, CharSequence text) {
        // The view must exist in the activity and be a TextView, or this throws.
        TextView view = (TextView) cntx.findViewById(viewRsrcId);
        view.setText(text);
        return view;
    }

    /**
     * This method will look for a textview with field textViewId. It will then set the text provided in
     * the value expected.
     * 
     * @param viewPane
     *            A viewgroup containing the text view the method will be manipulating.
     * @param textViewId
     *            The reference to the text view the method will be working with.
     * @param value
     *            The text which will be set against the textview.
     */
    public static void bind(ViewGroup viewPane, int textViewId, CharSequence value) {
        // set the text on the textview i.e. label
        ((TextView) viewPane.findViewById(textViewId)).setText(value);
    }

    /**
     * This method will look for a textview with field textViewId. It will then set the text provided in
     * the "value" expected and further make the textview visible.
     * 
     * @param viewPane
     *            A viewgroup containing the text view the method will be manipulating.
     * @param textViewId
     *            The reference to the text view the method will be working with.
     * @param value
     *            The text which will be set against the textview.
     * @param hideIfEmpty
     *            hides this text view if no value exist.
     */
    public static void bind(ViewGroup viewPane, int textViewId, CharSequence value, boolean hideIfEmpty) {
        // When hideIfEmpty is false an empty or null value is still shown, as blank text.
        if (hideIfEmpty && TextUtils.isEmpty(value)) {
            // hide the view
            viewPane.findViewById(textViewId).setVisibility(View.GONE);
        } else {
            // get text view and set it to not focusable
            viewPane.findViewById(textViewId).setFocusable(false);
            // make the text view visible
            viewPane.findViewById(textViewId).setVisibility(View.VISIBLE);
            // set the text on the textview i.e. label
            ((TextView) viewPane.findViewById(textViewId)).setText(value);
        }
    }

    /**
     * This method will generate a string from a string resource template
     * 
     * @param con
     *            A context for accessing resources.
     * @param template
     *            {@link TextUtils#expandTemplate(CharSequence, CharSequence...)}
     * @param values
     *            variable inputs
     * @return the expanded template
     */
    public static CharSequence template(Context con, int template, CharSequence... values) {
        CharSequence cs = con.getString(template);
        // Placeholders in the template take the form ^1, ^2 and so on, filled by position from
        // values.
        return TextUtils.expandTemplate(cs, values);
    }

    public static CheckBox bind(Activity cntx, int viewRsrcId, boolean checkState) {
        CheckBox view = (CheckBox) cntx.findViewById(viewRsrcId);
        view.setChecked(checkState);
        return view;
    }

    /**
     * DP to pixel.
     * 
     * @param mContext
     *            the m context
     * @param dp
     *            the dp
     * @return int
     */
    public static int dpToPixel(Context mContext, float dp) {
        float scale = mContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel; e.g. 10dp at density 1.5 gives
        // 15.5, so 15.
        return (int) (dp * scale + 0.5f);
    }
}
