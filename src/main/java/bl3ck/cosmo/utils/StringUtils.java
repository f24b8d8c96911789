/*
 * Null-tolerant string helpers used by the settings screen and Configuration. They cover empty and
 * blank checks that treat null as empty, null-to-"" conversion, reading Editables, currency
 * formatting, and a split on a literal separator.
 */
package bl3ck.cosmo.utils;

import android.text.Editable;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class StringUtils {

	/**
	 * Created once, at class load, with the default locale of that moment.
	 */
	private static NumberFormat currencyFormatter = NumberFormat
			.getCurrencyInstance();

	public static boolean isEmpty(String value) {
		// A length is never negative, so this is an exact test for null or "".
		return value == null || value.length() <= 0;
	}

	public static String getValue(String value) {
		return value == null ? "" : value;
	}

	public static String formatAsCurrency(double value) {
		return currencyFormatter.format(value);
	}

	public static boolean equalsIgnoreCase(String string1, String string2) {
		// Two nulls count as equal, and null against a non-null string is false.
		return (string1 == null && string2 == null)
				|| (string1 != null && string1.equalsIgnoreCase(string2));
	}

	public static boolean isNotBlank(TextView textView) {
		return textView != null ? isNotBlank(textView.getText()) : false;
	}

	public static boolean isNotBlank(CharSequence charSequence) {
		return charSequence != null ? isNotBlank(charSequence.toString())
				: false;
	}

	public static boolean isNotBlank(String string) {
		// Trimming makes whitespace-only strings such as "  " count as blank.
		return !isEmpty(string) && string.trim().length() > 0;
	}

	public static String ifBlank(String string, String defaultValue) {
		// Only null or "" is replaced; "  " is returned as it is.
		return !isEmpty(string) ? string : defaultValue;
	}

	public static String getValue(Editable editable) {
		// Unlike getValue(String), this returns null rather than "" for null input.
		return editable != null ? editable.toString() : null;
	}

	public static double getDouble(Editable editable)
			throws NumberFormatException {
		// Empty or null input gives 0; non-numeric text throws NumberFormatException.
		return editable != null && editable.toString().length() > 0 ? Double
				.valueOf(editable.toString()) : 0;
	}


	/**
	 * The separator is matched literally, not as a regex. For example, "a;;b;" with ";" gives "a",
	 * "", "b": after "b", start is 5, which equals the length, so no trailing empty token is
	 * added. Blank input returns a one-element array holding the input itself, which may be null.
	 */
	public static String[] split(String string, String separator){
		List<String> tokens = new ArrayList<>();
		if(isNotBlank(string) ){

			int start = 0;
			int end = string.indexOf(separator);

			while( end >= 0){

				tokens.add(string.substring(start, end));

				start = end + separator.length();
				end = string.indexOf(separator, start);
			}

			if(start < string.length() ){
				tokens.add(string.substring(start));
			}
		} else{
			tokens.add(string);
		}

		String[] response = new String[tokens.size()];

		return tokens.toArray(response);
	}


}
