/*
 * Stores the watch-face settings as a Java Properties file in the app's private files directory
 * and converts them to and from a "key=value;" string used for messages. Instances load the file
 * on construction, and setters change only memory until save rewrites the whole file. The string
 * constructor works the other way round from toString: it writes the received pairs to the file
 * and then loads them back through init.
 */
package bl3ck.textoak.utils;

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
	
	private final static String CONFIG_FILENAME = "firstwatch.cfg";
	
	// properties
	private final static String TEXT   = "text";
    private final static String TEXT1  = "text1";
    private final static String TEXT2  = "text2";
	private final static String TEXTCOLOR   = "textcolor";
	private final static String IMAGE  = "image";
	private final static String HOUR24 = "hour24";

    private static final String TAG = "dom.firstwatch";
	
	// member variables
	private Context context;
	private String text;
    private String text1;
    private String text2;
	private String textColor;
	/**
	 * Stays "blu" only when no file can be read; a file without an image key sets this to null.
	 */
	private String image = "blu";
	/**
	 * Kept as the string stored in the file; is24HourFormat treats anything but a case-insensitive
	 * "true", including null, as false.
	 */
	private String is24HourFormat;
	
	/**
	 * Create a new Configuration
	 * @param context
	 */
	public Configuration(Context context){
		init(context);
	}

	public Configuration(String receivedConfig, Context context) throws IOException, FileNotFoundException {
		this.context = context;
		if (null != receivedConfig) {
            Properties properties = new Properties();
            // Example: "text1=Hi;hour24=true;" splits into "text1=Hi" and "hour24=true", since
            // Java drops the trailing empty piece; the limit of 2 keeps any further "=" inside the
            // value.
            String[] configValues = receivedConfig.split(";");
            for (String val : configValues) {
                String[] arr = val.split("=", 2);
                // A blank value is stored as an empty string.
                properties.setProperty(arr[0], StringUtils.isNotBlank(arr[1])? arr[1] : "");
            }
            // The file is replaced with only the received keys, so keys missing from the string
            // are gone from the file.
            try (FileOutputStream out = new FileOutputStream(getFileDir())) {
                properties.store(out, "Props");
            }
			//Now that the file has been rewritten, read it in
			init(context);
		}
	}
	
	
	/**
	 * Initilise the configuration
	 * @param context
	 */
	private void init(Context context){
		
		this.context = context;
		// When the file cannot be opened, the error is logged and the fields keep their earlier
		// values, so a new instance has image "blu" and the others null.
		try (InputStream fileInputStream = new FileInputStream(getFileDir())) {
			Properties properties = new Properties();
			properties.load(fileInputStream);
			// getProperty returns null for an absent key, and that null replaces any earlier
			// value.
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

	public String toString() {
        // Null fields are written as "". For example, an unset text1 gives "text1=;".
        String configString = "text=fake;" +
                "text1="  + StringUtils.getValue(text1)  + ";" +
                "text2="  + StringUtils.getValue(text2)  + ";" +
                "textcolor=" + StringUtils.getValue(textColor) + ";" +
                "image=" + StringUtils.getValue(image) + ";" +
                "hour24=" + StringUtils.getValue(is24HourFormat) + ";";
        return configString;
    }

	/**
	 * Attempts to save the config to the configuration file
	 * @return True if the save was successful
	 */
	public boolean save(){
		// Every key is written, with blank or null values as empty strings, and the file is
		// replaced as a whole.
		boolean ret = true;
		Properties properties = new Properties();
		properties.setProperty(TEXT, StringUtils.isNotBlank(text) ? text : "");
        properties.setProperty(TEXT1, StringUtils.isNotBlank(text1)? text1 : "");
        properties.setProperty(TEXT2, StringUtils.isNotBlank(text2) ? text2 : "");
		properties.setProperty(TEXTCOLOR, StringUtils.isNotBlank(textColor) ? textColor : "");
		properties.setProperty(IMAGE, StringUtils.isNotBlank(image) ? image : "");
		properties.setProperty(HOUR24, StringUtils.isNotBlank(is24HourFormat) ? is24HourFormat : "");
		
		try (FileOutputStream out = new FileOutputStream(getFileDir())) {
			properties.store(out, "Props");
		} catch (FileNotFoundException e) {
			ret = false;
			Log.e(TAG, "Config not found ", e);
		} catch (IOException e) {
			ret = false;
			Log.e(TAG, "Error writing config ", e);
		}
		
		return ret;
	}
	
	/**
	 * @return Return the location of the config file
	 */
	private File getFileDir(){
		// Resolves to the named file in the context's private files directory; without a context
		// the result is null.
		File fileDir =null;
		if (null != context) {
            fileDir = context.getFileStreamPath(CONFIG_FILENAME);
        }
		return fileDir;
	}
	
	/**
	 * @return The context
	 */
	public Context getContext() {
		return context;
	}
	
	/**
	 * @return The text to display
	 */
	public String getText() {
		return text;
	}

    public String getText1() {
        return text1;
    }

    public String getText2() {
        return text2;
    }

    /**
	 * @param text
	 */
	public void setText(String text) {
		this.text = text;
	}

    public void setText1(String text1) {
        this.text1 = text1;
    }

    public void setText2(String text2) {
        this.text2 = text2;
    }

    /**
	 * @return The text color
	 */
	public String getTextColor() {
		return textColor;
	}
	
	/**
	 * @param textColor
	 */
	public void setTextColor(String textColor) {
		this.textColor = textColor;
	}
	
	/**
	 * @return The image location
	 */
	public String getImage() {
		return image;
	}
	
	/**
	 * @param image
	 */
	public void setImage(String image) {
		this.image = image;
	}

	public boolean is24HourFormat() {
		return "true".equalsIgnoreCase(is24HourFormat);
	}
	public void set24HourFormat(boolean is24HourFormat) {
		this.is24HourFormat = is24HourFormat ? "true" : "false";
	}
}
