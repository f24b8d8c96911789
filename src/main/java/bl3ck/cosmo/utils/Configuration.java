/*
 * Holds six watch-face settings as strings and stores them as a java.util.Properties file,
 * firstwatch.cfg, in the app's private files directory. Both constructors end by loading that file
 * through init. The message constructor first parses a "key=value;" string, overwrites the file
 * with it, and then reloads it. toString produces the same "key=value;" form that constructor
 * reads, and it is the string sent to the watch. Setters change memory only until save() writes
 * all six keys.
 */
package bl3ck.cosmo.utils;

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

	private static final String TAG = "dom.firstwatch";

	private static final String CONFIG_FILENAME = "firstwatch.cfg";

	private static final String TEXT = "text";
	private static final String TEXT1 = "text1";
	private static final String TEXT2 = "text2";
	private static final String TEXTCOLOR = "textcolor";
	private static final String IMAGE = "image";
	private static final String HOUR24 = "hour24";
	private String text;
	private String text1;
	private String text2;
	private String textColor;
	/**
	 * "blu" survives only when the file cannot be read; a successful load sets image from the
	 * file, to null if the key is absent.
	 */
	private String image = "blu";

	private Context context;

	/**
	 * Kept as a string; is24HourFormat() compares it with "true".
	 */
	private String is24HourFormat;

	public Configuration(Context context) {
		init(context);
	}

	public Configuration(String message, Context context) throws IOException,
			FileNotFoundException {
		this.context = context;
		// With a null message nothing is written or loaded, so every field stays null except
		// image, which stays "blu".
		if (message != null) {
			Properties properties = new Properties();

			String[] fields = message.split(";");

			for (String field : fields) {
				// The limit of 2 keeps later '=' signs in the value, e.g. "text=a=b" gives key
				// "text" and value "a=b".
				String[] keyValue = field.split("=", 2);

				properties.setProperty(keyValue[0], StringUtils
						.isNotBlank(keyValue[1]) ? keyValue[1] : "");
			}
			// The file is replaced by exactly the parsed keys, and write errors propagate to the
			// caller instead of being caught.
			try (FileOutputStream out = new FileOutputStream(getFileDir())) {
				properties.store(out, "Props");
			}

			init(context);
		}

	}

	/**
	 * getProperty returns null for missing keys; when reading fails, the error is only logged and
	 * the fields keep their earlier values.
	 */
	private void init(Context context) {
		this.context = context;
		try (InputStream reader = new FileInputStream(getFileDir())) {

			Properties properties = new Properties();
			properties.load(reader);

			text = properties.getProperty(TEXT);
			text1 = properties.getProperty(TEXT1);
			text2 = properties.getProperty(TEXT2);
			textColor = properties.getProperty(TEXTCOLOR);
			image = properties.getProperty(IMAGE);
			is24HourFormat = properties.getProperty(HOUR24);

		} catch (FileNotFoundException e) {
			Log.e(TAG, "Config not found ", e);
		} catch (IOException e) {
			Log.e(TAG, "Error reading config ", e);
		}
	}

	@Override
	public String toString() {
		// Null fields print as "", e.g. "text=;". Field order and keys must match what the
		// receiving side parses.
		String ret = TEXT + "=" + StringUtils.getValue(text) + ";" + TEXT1 + "=" + StringUtils.getValue(text1) + ";"
				+ TEXT2 + "=" + StringUtils.getValue(text2) + ";" + TEXTCOLOR + "=" + StringUtils.getValue(textColor) + ";"
				+ IMAGE + "=" + StringUtils.getValue(image) + ";" + HOUR24 + "=" + StringUtils.getValue(is24HourFormat)
				+ ";";
		return ret;
	}

	public boolean save() {
		boolean ret = true;
		Properties properties = new Properties();

		// Null or whitespace-only values, such as "  ", are written as "".
		properties.setProperty(TEXT, StringUtils.isNotBlank(text) ? text : "");
		properties.setProperty(TEXT1, StringUtils.isNotBlank(text1) ? text1
				: "");
		properties.setProperty(TEXT2, StringUtils.isNotBlank(text2) ? text2
				: "");
		properties.setProperty(TEXTCOLOR,
				StringUtils.isNotBlank(textColor) ? textColor : "");
		properties.setProperty(IMAGE, StringUtils.isNotBlank(image) ? image
				: "");
		properties.setProperty(HOUR24, StringUtils.isNotBlank(is24HourFormat) ? is24HourFormat
				: "");

		try (FileOutputStream out = new FileOutputStream(getFileDir())) {
			properties.store(out, "Props");
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Config not found ", e);
			ret = false;
		} catch (IOException e) {
			Log.e(TAG, "Error writing config ", e);
			ret = false;
		}
		// This is false if opening or writing the file threw, and true otherwise.
		return ret;
	}

	/**
	 * getFileStreamPath resolves the name inside the app's private files directory; a null context
	 * gives null.
	 */
	private File getFileDir() {

		return context != null ? context
				.getFileStreamPath(CONFIG_FILENAME) : null;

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

	public void setText1(String text) {
		this.text1 = text;
	}

	public void setText2(String text) {
		this.text2 = text;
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

	public boolean is24HourFormat() {
		// "TRUE" also counts as true, while null, "" or "false" give false.
		return "true".equalsIgnoreCase(is24HourFormat);
	}

	public void set24HourFormat(boolean is24HourFormat) {
		this.is24HourFormat = String.valueOf(is24HourFormat);
	}

}
