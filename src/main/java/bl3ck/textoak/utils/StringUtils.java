package bl3ck.textoak.utils;

import android.text.Editable;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class StringUtils {
	/**
	 * The currency format follows the default locale at the time this class is loaded.
	 */
	private static NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();	
	
	/**
	 * @param str
	 * @return True if the given string is empty
	 */
	public static boolean isEmpty(String str){
		return str == null || str.length() <= 0;
	}
	
	/**
	 * @param str
	 * @return An empty string if the given string is null
	 */
	public static String getValue(String str){
		return str == null ? "" : str;
	}
	
	/**
	 * Format the given amount as currency
	 * @param amount
	 * @return str
	 */
	public static String formatAsCurrency(double amount){
		return currencyFormatter.format(amount);
	}
	
	/**
	 * A case insensitive comparisson of two strings
	 * @param str1
	 * @param str2
	 * @return True if the strings are equal, ignoring case
	 */
	public static boolean equalsIgnoreCase(String str1, String str2){
		if(str1 == null && str2 == null){
			return true;
		}else{
			// A null and a non-null string never match, whichever side is null.
			return str1 != null && str1.equalsIgnoreCase(str2); 
		} 
	}
	
	/**
	 * @param textView
	 * @return True if the given string isn't null of blank
	 */
	public static boolean isNotBlank(TextView textView){
		return textView != null && isNotBlank(textView.getText());
	}
	
	/**
	 * @param str
	 * @return True if the given string isn't null of blank
	 */
	public static boolean isNotBlank(CharSequence str){
		return str != null && isNotBlank(str.toString());
	}
	
	/**
	 * @param str
	 * @return True if the given string isn't null of blank
	 */
	public static boolean isNotBlank(String str){
		// Whitespace-only strings count as blank: "  " gives false.
		return !isEmpty(str) && str.trim().length() > 0;
	}
	
	/**
	 * @param str
	 * @return The given string, or returnValue if it is null or empty
	 */
	public static String ifBlank(String str, String returnValue){
		// Checks emptiness only, so "  " is returned unchanged.
		return !isEmpty(str) ? str : returnValue;
	}
	
	/**
	 * @param editable
	 * @return The value of the given text, or null if it is null
	 */
	public static String getValue(Editable editable){
		// Unlike getValue(String), this returns null rather than "" for null input.
		return editable != null ? editable.toString() : null;
	}
	
	/**
	 * @param editable
	 * @return The numeric value of the given text, or 0 if it is null or empty
	 */
	public static double getDouble(Editable editable) throws NumberFormatException {
		// "" gives 0; non-numeric text throws NumberFormatException.
		return editable != null && editable.toString().length() > 0 ? Double.valueOf(editable.toString()) : 0;
	}
	
	/**
	 * @param seperator
	 * @return An array of objects
	 */
	public static String[] split(String str, String seperator){
		List<String> ret = new ArrayList<String>();
		if(isNotBlank(str)){
			int currentChar = 0;
			int seperatorLocation = str.indexOf(seperator);
			// Empty pieces between separators are kept: "a,b,,c" gives "a", "b", "", "c". A
			// trailing separator adds nothing: "a," gives "a".
			while(seperatorLocation >= 0){
				ret.add(str.substring(currentChar, seperatorLocation));
				currentChar = seperatorLocation+seperator.length();
				seperatorLocation = str.indexOf(seperator, currentChar);
			}
			
			if(currentChar < str.length()){
				ret.add(str.substring(currentChar));	
			}
		}else{
			// Blank or null input comes back as a one-element array holding it; null gives {null}.
			ret.add(str);
		}
		
		String[] r = new String[ret.size()];
		return ret.toArray(r);
	}

}
