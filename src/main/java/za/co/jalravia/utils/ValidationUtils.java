package za.co.jalravia.utils;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validation Util class.
 * 
 */
public class ValidationUtils {
    private ValidationUtils() {
        // Private constructor
    }

    private static final Pattern sPattern = Pattern.compile(".+@.+\\.[a-z]+");

    /**
     * Validates Email address format.
     * 
     * @param emailAddress
     *            email address string
     * @return true or false
     */
    public static boolean validEmailAddress(final String emailAddress) {
        boolean isValid = false;

        if (emailAddress != null) {
            // Surrounding whitespace is ignored; null and blank input both give false.
            String email = emailAddress.trim();
            if (!TextUtils.isEmpty(email)) {
                Matcher m = sPattern.matcher(email);
                isValid = m.matches();
            }
        }
        return isValid;
    }
}
