/*
 * Null-tolerant string helpers used for form fields and configuration values.
 */
package bl3ck.porto.utils;

import android.text.Editable;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class StringUtils {
	/**
	 * Created once per class load with the default locale's currency format.
	 */
	private static NumberFormat currencyFormatter = NumberFormat
			.getCurrencyInstance();

	public static boolean isEmpty(String value) {
		return value == null || value.length() <= 0;
	}

	public static String getValue(String value) {
		return value == null ? "" : value;
	}

	public static String formatAsCurrency(double value) {
		return currencyFormatter.format(value);
	}

	public static boolean equalsIgnoreCase(String str1, String str2) {
		return (str1 == null && str2 == null)
				|| (str1 != null && str1.equalsIgnoreCase(str2));
	}

	/**
	 * The isNotBlank overloads funnel down to the String version, so null views, null text and
	 * whitespace-only text all give false.
	 */
	public static boolean isNotBlank(TextView textView) {
		return textView != null ? isNotBlank(textView.getText()) : false;
	}

	public static boolean isNotBlank(CharSequence text) {
		return text != null ? isNotBlank(text.toString()) : false;
	}

	public static boolean isNotBlank(String text) {
		return !isEmpty(text) && text.trim().length() > 0;
	}

	/**
	 * Uses isEmpty, not isNotBlank, so a whitespace-only value is kept rather than replaced.
	 */
	public static String ifBlank(String value, String replacement) {
		return !isEmpty(value) ? value : replacement;
	}

	public static String getValue(Editable obj) {
		return obj != null ? obj.toString() : null;
	}

	/**
	 * Null or empty text gives 0; non-numeric text throws NumberFormatException.
	 */
	public static double getDouble(Editable obj) throws NumberFormatException {
		return obj != null && obj.toString().length() > 0 ? Double
				.valueOf(obj.toString()) : 0;
	}

	/**
	 * Splits on the literal separator, not a regex. Empty pieces between separators are kept, and
	 * a trailing empty piece is dropped. Example: "a;;b;" gives "a", "" and "b"; the last
	 * separator sets first to 5, which equals the length. Blank or null input yields a one-element
	 * array holding that input.
	 */
	public static String[] split(String in, String separator) {
		List<String> ret = new ArrayList<String>();

		if (isNotBlank(in)) {
			int first = 0;
			int last = in.indexOf(separator);
			while (last >= 0) {				
				ret.add(in.substring(first, last));
				first = last + separator.length();
				last = in.indexOf(separator, first);
			}
			if (first < in.length()) {
				ret.add(in.substring(first));
			}
		} else {
			ret.add(in);
		}

		String[] r = new String[ret.size()];
		return ret.toArray(r);
	}
}
