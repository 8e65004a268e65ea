/*
 * Reads and writes one plugin's section of the shared JSON configuration returned by
 * JalvilixConfig.toJSON(), addressing nodes by slash-separated paths whose segments before the
 * last name nested objects. Enabling a plugin inserts mDefVal at its path and runs that plugin's
 * setup through JalvilixConfig; disabling saves the live section back into mDefVal and removes it,
 * so a later enable restores the edited values. The typed getters walk the same path shape and
 * return a caller default when a parent object is missing.
 */
package com.jalvilix.androidsdk.integration;

import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.KeyStyleConverter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * This class is a helper class for JalvilixConfig class. It is used to provide access and manipulate the data in
 * the actual JsonObject that stores all the jalvilix player configuration settings. This abstract away a lot of
 * functionality which does not need to be exposed publicly in the general usage of the JalvilixConfig class.
 */
public class PluginSetting {

	static public String TAG = "JalvilixConfig";

	/**
	 * Section inserted on enable; it holds the last live section after a disable.
	 */
	public JSONObject mDefVal;
	/**
	 * Enum whose constant names are the keys init guarantees exist.
	 */
	public Class<? extends Enum<?>> enumData;
	private String path;
	private JalvilixConfig.Plugin plugin;
	public PluginSetting(String folder, JSONObject defaultValue, JalvilixConfig.Plugin plugin, Class<? extends Enum<?>> enumData) {

		// An already present section wins over the supplied default, so settings loaded earlier
		// are kept.
		JSONObject temp = getSection(folder);
		this.mDefVal = temp != null ? temp : defaultValue;

		this.path = folder;
		this.plugin = plugin;


		this.enumData = enumData;
	}
	/**
	 * Fills every key named by the enum constants that parameters lacks with a bracketed
	 * placeholder, leaving existing values untouched.
	 */
	public void init(JSONObject parameters)
	{

		for (Object obj : enumData.getEnumConstants()) {
			String name = obj.toString();
			if (!parameters.has(name)) {
				// A constant APP_ID, for example, gets the value "[APP_ID]".
				String placeholder = "[" + name + "]";

				try {
					parameters.put(name, placeholder);

				} catch (JSONException e) {
					e.printStackTrace();
					AnvtLog.e(JalvilixConfig.TAG, "Unable to set the new entry for the plugin");
				}
			}


		}

	}

	/**
	 * path is expected to end in "/", e.g. "plugins/dfp/"; the section is put under its last
	 * segment, inside parents created as needed.
	 */
	public boolean setPluginEnabled(boolean set) {
		// Enabling acts only when the section is absent; enabling an active plugin falls through
		// and returns false.
		if (set && getSection(path) == null) {
			try {
				// The section is inserted before the plugin setup runs, so that setup can read its
				// settings from the live configuration.
				getParent().put(getName(), mDefVal);
				switch (plugin) {
					case dfp:
						// For dfp the result of its initialize call is returned instead of true.
						return JalvilixConfig.getInstance().dfp.initialize();
					case nielsenocr:
						JalvilixConfig.getInstance().nielsenOCR.populateNielsenOCRFields(JalvilixConfig.getInstance().context.get());
						break;
					case comscorevce:
						JalvilixConfig.getInstance().comscoreVCE.populateComscoreVceFields(JalvilixConfig.getInstance().context.get());
						break;
					case openpixel:
						JalvilixConfig.getInstance().openPixel.populateOpenPixelFields();
						break;
					default:
						break;
				}
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
				AnvtLog.e(JalvilixConfig.TAG, "Unable to initialize plugin!");
				return false;
			}
		} else if (!set && getSection(path) != null) {
			// Keeps the current section, with any edits, so re-enabling puts it back unchanged.
			mDefVal = getSection(path);
			try {
				getParent().remove(getName());
			} catch (JSONException e) {
				return false;
			}
			return true;
		}
		// Reached when the requested state already holds, so false means nothing changed.
		return false;
	}

	/**
	 * String.split drops trailing empty strings, so "plugins/dfp/" yields "dfp".
	 */
	private String getName() {
		String[] tokens = path.split("/");
		return tokens[tokens.length - 1];
	}

	/**
	 * Unlike the readers, this creates each missing intermediate object; for "plugins/dfp/" it
	 * ensures "plugins" exists and returns it.
	 */
	private JSONObject getParent() throws JSONException {
		String[] tokens = path.split("/");
		JSONObject parent = JalvilixConfig.toJSON();
		for (int i = 0; i < tokens.length - 1; i++) {
			if (parent.optJSONObject(tokens[i]) == null) {
				parent.put(tokens[i], new JSONObject());
			}
			parent = parent.optJSONObject(tokens[i]);
		}
		return parent;
	}

	public boolean isActive() {
		return getSection(path) != null;
	}

	/**
	 * Walks every token, the last one included, so path names the section itself and key is
	 * written inside it; a missing object returns false without creating anything.
	 */
	protected boolean setString(String path, String key, String value) {
		String[] tokens = path.split("/");
		JSONObject data = JalvilixConfig.toJSON();
		for (String token : tokens ) {
			if (data == null) {
				return false;
			}
			data = data.optJSONObject(token);
		}
		if (data != null)
		{
			try {
				data.put(key, value);
				return true;
				} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}

	}

	/**
	 * The string entries of the section at path, or null when it is missing.
	 */
	protected HashMap<String, String> getStringMap(String path) {
		JSONObject section = getSection(path);
		if (section == null) {
			return null;
		}
		HashMap<String, String> map = new HashMap<>();
		Iterator<String> keys = section.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// optString stores non-string values in their string form.
			map.put(key, section.optString(key));
		}
		return map;
	}

	protected JSONObject getSectionOrDefault(String path, JSONObject defaultValue) {
		JSONObject temp = getSection(path);
		return temp != null ? temp : defaultValue;
	}

	/**
	 * Segments before the last are followed as nested objects and the last is read as the section,
	 * giving null if any step is missing.
	 */
	protected JSONObject getSection(String path) {
		JSONObject jsonObj = JalvilixConfig.toJSON();
		String[] tokens = path.split("/");
		for (int i = 0; i < tokens.length-1; i++) {
			if (jsonObj == null) {
				break;
			}
			jsonObj = jsonObj.optJSONObject(tokens[i]);
		}

		JSONObject section = null;

		if (jsonObj != null) {
			section = jsonObj.optJSONObject(tokens[tokens.length-1]);
		}

		return section;
	}


	/**
	 * Reads from the given root instead of the global configuration; a missing final key gives the
	 * empty string from optString, and defaultValue is returned only when a parent object is
	 * missing.
	 */
	protected String readString(String path, String defaultValue, JSONObject root) {
		String[] tokens = path.split("/");
		JSONObject jsonObj = root;
		for (int i = 0; i < tokens.length-1; i++) {
			if (jsonObj == null) {
				break;
			}
			jsonObj = jsonObj.optJSONObject(tokens[i]);
		}
		String value = null;

		if (jsonObj != null) {
			value = jsonObj.optString(tokens[tokens.length-1]);
		}

		return value == null ? defaultValue : value;
	}

	protected String getString(String path, String defaultValue) {
		String[] tokens = path.split("/");
		JSONObject jsonObj = JalvilixConfig.toJSON();
		for (int i = 0; i < tokens.length-1; i++) {
			if (jsonObj == null) {
				break;
			}
			jsonObj = jsonObj.optJSONObject(tokens[i]);
		}
		String value = null;

		// An empty parent object is treated like a missing one, so the default is returned.
		if (jsonObj != null && jsonObj.length() != 0) {
			// Passing null as the fallback lets a missing key reach the default below.
			value = jsonObj.optString(tokens[tokens.length-1], null);
		}

		return value == null ? defaultValue : value;
	}

	protected boolean getBoolean(String path, boolean defaultValue) {
		String[] tokens = path.split("/");
		JSONObject jsonObj = JalvilixConfig.toJSON();
		for (int i = 0; i < tokens.length-1; i++) {
			if (jsonObj == null) {
				return defaultValue;
			}
			jsonObj = jsonObj.optJSONObject(tokens[i]);
		}
		if (jsonObj == null) {
			return defaultValue;
		}

		// org.json also accepts the strings "true" and "false" here; any other value gives the
		// default.
		return jsonObj.optBoolean(tokens[tokens.length-1], defaultValue);
	}

	protected double getDouble(String path, double defaultValue) {
		String[] tokens = path.split("/");
		JSONObject jsonObj = JalvilixConfig.toJSON();
		for (int i = 0; i < tokens.length-1; i++) {
			if (jsonObj == null) {
				return defaultValue;
			}
			jsonObj = jsonObj.optJSONObject(tokens[i]);
		}
		if (jsonObj == null) {
			return defaultValue;
		}

		return jsonObj.optDouble(tokens[tokens.length-1], defaultValue);
	}

	protected long getLong(String path, long defaultValue) {
		String[] tokens = path.split("/");
		JSONObject jsonObj = JalvilixConfig.toJSON();
		for (int i = 0; i < tokens.length-1; i++) {
			if (jsonObj == null) {
				return defaultValue;
			}
			jsonObj = jsonObj.optJSONObject(tokens[i]);
		}
		if (jsonObj == null) {
			return defaultValue;
		}

		return jsonObj.optLong(tokens[tokens.length-1], defaultValue);
	}

	/**
	 * Relies on path ending in "/", so "plugins/dfp/" plus "adUnit" becomes "plugins/dfp/adUnit".
	 */
	public String getParam(String key) {
		return getString(path + key, null);
	}

	/**
	 * Writes nothing when the plugin is inactive or its section has isBlocked set; getString turns
	 * a boolean true into "true", so either form blocks.
	 */
	public boolean setParam(String key, String value) {
		if (!isActive()) {

			AnvtLog.e(JalvilixConfig.TAG, this.getClass() + " is not enabled");
			return false;
		} else if (getString(path + "isBlocked", "false").equals("true")) {
			return false;
		}

		// Keys in plain lowercase without underscores are stored once.
		if (!KeyStyleConverter.hasUpperCase(key) && !KeyStyleConverter.containsUnderScore(key)) {
			return setString(path, key, value);
		} else {
			String temp;

			// A key with uppercase letters also gets its underscore-case form; one with
			// underscores and no uppercase gets its camel-case form.
			if (KeyStyleConverter.hasUpperCase(key)) {
				temp = KeyStyleConverter.toUnderScoreCase(key);
			} else {
				temp = KeyStyleConverter.toCamelCase(key);
			}
			// The && skips the second write if the first fails, and true means both spellings were
			// stored.
			return setString(path, key, value) && setString(path, temp, value);
		}
	}

}
