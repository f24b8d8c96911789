/*
 * Holds watch-face settings and persists them as java.util.Properties in the app's private file
 * "firstwatch.cfg". The Context constructor loads the file. The String constructor parses a
 * "key=value;" string, writes it to the file, then reloads so the fields match what was stored.
 * save writes every field, with blanks as "", and toString produces the semicolon form sent to the
 * watch.
 */
package bl3ck.porto.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Configuration {

	private static final String CONFIG_FILENAME = "firstwatch.cfg";

	private static final String TAG = "dom.firstwatch";

	private static final String TEXT = "text";
	private static final String TEXT1 = "text1";
	private static final String TEXT2 = "text2";
	private static final String TEXTCOLOR = "textcolor";
	private static final String IMAGE = "image";
	private static final String HOUR24 = "hour24";

	private Context context;
	private String text;
	private String text1;
	private String text2;
	private String textColor;
	/**
	 * This default survives only when the file cannot be opened; a loaded file without an "image"
	 * key sets it to null.
	 */
	private String image = "blu";
	/**
	 * Kept as the string "true" or "false" so it round-trips through Properties and toString
	 * unchanged.
	 */
	private String is24HourFormat;

	public Configuration(Context context) {
		init(context);
	}

	public Configuration(String configuration, Context context) throws IOException,
			FileNotFoundException {
		this.context = context;
		if (null != configuration) {
			Properties props = new Properties();
			// For example, "text1=A;hour24=true;" splits into "text1=A" and "hour24=true";
			// String.split drops the trailing empty token. The limit of 2 keeps later '=' signs in
			// the value, so "a=b=c" gives key "a" and value "b=c".
			String[] tokens = configuration.split(";");
			for (String s : tokens) {
				String[] p = s.split("=", 2);
				props.setProperty(p[0], StringUtils.isNotBlank(p[1]) ? p[1] : "");
			}
			// Replaces the whole file, so keys absent from the string are dropped.
			try (FileOutputStream out = new FileOutputStream(getFileDir())) {
				props.store(out, "Props");
			}

			init(context);
		}
	}

	/**
	 * Every key missing from the file becomes null, except that image keeps its default if the
	 * file is never read.
	 */
	private void init(Context context) {
		this.context = context;

		try (InputStream reader = new FileInputStream(getFileDir())) {

			Properties props = new Properties();
			props.load(reader);

			text = props.getProperty(TEXT);

			text1 = props.getProperty(TEXT1);
			text2 = props.getProperty(TEXT2);

			textColor = props.getProperty(TEXTCOLOR);
			image = props.getProperty(IMAGE);
			is24HourFormat = props.getProperty(HOUR24);

		} catch (FileNotFoundException e) {
			Log.e(TAG, "Config not found ", e);
		} catch (IOException e) {
			Log.e(TAG, "Error reading config ", e);
		}
	}

	@Override
	public String toString() {
		// Null fields print as "". Example:
		// "text=fake;text1=A;text2=B;textcolor=-1;image=blu;hour24=true;".
		String ret = TEXT + "=" + "fake" + ";" + 
				TEXT1 + "=" + StringUtils.getValue(text1) + ";" + TEXT2 + "=" + StringUtils.getValue(text2) + ";"
				+ TEXTCOLOR + "=" + StringUtils.getValue(textColor) + ";" + IMAGE + "=" + StringUtils.getValue(image)
				+ ";" + HOUR24 + "=" + StringUtils.getValue(is24HourFormat) + ";";
		return ret;
	}

	/**
	 * Returns false after logging when the file cannot be opened or written.
	 */
	public boolean save() {
		boolean ret = true;
		Properties props = new Properties();

		props.setProperty(TEXT,
				StringUtils.isNotBlank(text) ? text : "");

		props.setProperty(TEXT1, StringUtils.isNotBlank(text1) ? text1 : "");
		props.setProperty(TEXT2, StringUtils.isNotBlank(text2) ? text2 : "");

		props.setProperty(TEXTCOLOR,
				StringUtils.isNotBlank(textColor) ? textColor : "");
		props.setProperty(IMAGE, StringUtils.isNotBlank(image) ? image : "");

		props.setProperty(HOUR24,
				StringUtils.isNotBlank(is24HourFormat) ? is24HourFormat : "");

		try (FileOutputStream out = new FileOutputStream(getFileDir())) {
			props.store(out, "Props");
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Config not found ", e);
			ret = false;
		} catch (IOException e) {
			Log.e(TAG, "Error writing config ", e);
			ret = false;
		}
		return ret;
	}

	/**
	 * getFileStreamPath resolves the name inside the app's private files directory; without a
	 * context this returns null.
	 */
	private File getFileDir() {

		return context != null ? context.getFileStreamPath(CONFIG_FILENAME)
				: null;
	}

	public Context getContext() {
		return context;
	}

	public String getText() {
		return text;
	}

	public String getText1() {
		return text1;
	}

	public String getText2() {
		return text2;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setText1(String text1) {
		this.text1 = text1;
	}

	public void setText2(String text2) {
		this.text2 = text2;
	}

	public String getTextColor() {
		return textColor;
	}

	public void setTextColor(String textColor) {
		this.textColor = textColor;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * Case-insensitive; null or any other text means 12-hour format.
	 */
	public boolean is24HourFormat() {
		return "true".equalsIgnoreCase(is24HourFormat);
	}

	public void set24HourFormat(boolean value) {
		this.is24HourFormat = value ? "true" : "false";
	}

}
