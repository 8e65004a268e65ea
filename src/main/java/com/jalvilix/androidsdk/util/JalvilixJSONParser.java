/*
 * Copies values from a JSONObject into an Android Bundle by applying a table of string rules, each
 * naming a JSON key, a bundle key, a value type and whether the key is mandatory. parseJSON walks
 * the rules in order, puts each typed value under its bundle key, and records the outcome in a
 * static status that getParseStatus returns afterward. Status and bundle are static and shared, so
 * read the status before the next parse overwrites it.
 */
package com.jalvilix.androidsdk.util;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JalvilixJSONParser
{
    public enum JSONParseStatus
    {
        OK_ALL, OK_MANDATORY, ERROR_MANDATORY_MISSING, ERROR_MANDATORY_BAD_TYPE, ERROR_CLASS_NO_SUCH_FIELD,
        ERROR_BAD_RULE_SET, ERROR_BAD_RULE, ERROR_UNDEFINED, ERROR_UNKNOWN_TYPE, UNINITIALIZED
    }

    private static final String TAG = "JalvilixJSONParser";
    /**
     * Stays UNINITIALIZED until the first parse, then holds the outcome of the most recent
     * parseJSON call.
     */
    static JSONParseStatus       parseStatus;
    static Bundle               parsedBundle;

    static {
        parseStatus = JSONParseStatus.UNINITIALIZED;
    }

    public static JSONParseStatus getParseStatus() {
        return JalvilixJSONParser.parseStatus;
    }

    //Rules for mapping JSON key/value pairs to bundle key/value pairs.
    //
    //Each rule has four components as follows.
    //  mandatoryFlag, - ("m") if mandatory, anything else if optional
    //  key,           - JSON key to read
    //  bundleKey,     - Key to be used in the resulting bundle
    //  valueType      - Java data type of value
    //
    //  If any mandatory JSON key is missing or has a bad type, or a rule is malformed,
    //  the parse fails and null is returned
    public static Bundle parseJSON(JSONObject ajson, String[][] ruleSet) {
        parseStatus = JSONParseStatus.OK_ALL;
        parsedBundle = new Bundle();
        // An empty rule set skips the loop, so this status survives to the final check and null is
        // returned.
        if (ruleSet.length < 1) {
            parseStatus = JSONParseStatus.ERROR_BAD_RULE_SET;
        }
        for (final String[] rule : ruleSet) {
            // Only the key, bundle key and type must be non-empty; an empty or unrecognised flag
            // makes the rule optional. The first malformed rule stops the parse, and null is
            // returned.
            if (rule.length != 4 || rule[1].length() < 1 || rule[2].length() < 1 || rule[3].length() < 1) {
                parseStatus = JSONParseStatus.ERROR_BAD_RULE;
                break;
            }
            final boolean isMandatory = rule[0].equals("m");
            final String key = rule[1];
            final String bundleKey = rule[2];
            final String type = rule[3];
            if (!ajson.has(key) ) {
                if (isMandatory ) {
                    AnvtLog.e(TAG, "JSON parser ERROR: Mandatory field missing. " + key);
                    parseStatus = JSONParseStatus.ERROR_MANDATORY_MISSING;
                    break;
                }
                AnvtLog.e(TAG, "JSON parser WARNING: Optional field missing. " + key);
                // OK_MANDATORY marks that some optional value was dropped. Nothing resets the
                // status to OK_ALL, but a later error still replaces it.
                parseStatus = JSONParseStatus.OK_MANDATORY;
            }
            else {
                try {
                    // Type names match case-insensitively, so "int" and "INT" both choose putInt.
                    if (type.equalsIgnoreCase("String")) {
                        parsedBundle.putString(bundleKey, ajson.getString(key));
                    }
                    else if (type.equalsIgnoreCase("Int")) {
                        parsedBundle.putInt(bundleKey, ajson.getInt(key));
                    }
                    else if (type.equalsIgnoreCase("Double")) {
                        parsedBundle.putDouble(bundleKey, ajson.getDouble(key));
                    }
                    else if (type.equalsIgnoreCase("Long")) {
                        parsedBundle.putLong(bundleKey, ajson.getLong(key));
                    }
                    else if (type.equalsIgnoreCase("Boolean")) {
                        parsedBundle.putBoolean(bundleKey, ajson.getBoolean(key));
                    }
                    else if (type.equalsIgnoreCase("ArrayList")) {
                        final ArrayList<String> list = new ArrayList();
                        final JSONArray jList = ajson.getJSONArray(key);
                            for (int len = jList.length(), i = 0; i < len; ++i) {
                                list.add(jList.getString(i));
                            }
                        parsedBundle.putStringArrayList(bundleKey, list);
                    }
                    else {
                        parseStatus = JSONParseStatus.ERROR_UNKNOWN_TYPE;
                        break;
                    }
                }
                catch (JSONException e) {
                    if (isMandatory) {
                        parseStatus = JSONParseStatus.ERROR_MANDATORY_BAD_TYPE;
                        break;
                    }
                    parseStatus = JSONParseStatus.OK_MANDATORY;
                }
                catch (Exception e2) {
                    parseStatus = JSONParseStatus.ERROR_UNDEFINED;
                    break;
                }
            }
        }
        // Example: rules {"m","id","id","Int"} and {"o","name","n","String"} with JSON {"id":5}
        // give status OK_MANDATORY and a bundle holding only id=5, which is returned.
        if (parseStatus != JSONParseStatus.OK_ALL && parseStatus != JSONParseStatus.OK_MANDATORY) {
            AnvtLog.e(TAG, "JSON parser ERROR: " + parseStatus);
            return null;
        }
        return parsedBundle;
    }
}
