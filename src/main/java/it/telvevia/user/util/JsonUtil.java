package it.telvevia.user.util;

import android.util.Log;

import com.google.gson.JsonObject;

/**
 * Utility class to manage easily JSON.
 */
public class JsonUtil {

	/**
	 * Return the value as a String of an element, if found.
	 * 
	 * @param obj_json_object
	 *            object of type {@link JsonObject}
	 * @param obj_json_field
	 *            key for the value to find
	 * @return
	 *            value as String or empty string ""
	 */
	public static String getJsonStringField(JsonObject obj_json_object, String obj_json_field) {
		// obj_json_object must not be null. A missing key and a JSON null both return "", but only
		// a missing key is logged.
		String str = "";

		// has() is also true for a key mapped to JSON null, so the isJsonNull check in the next
		// line is still needed before reading the value.
		if (obj_json_object.has(obj_json_field))
			str = obj_json_object.get(obj_json_field).isJsonNull() ? "" : obj_json_object.get(obj_json_field).getAsString();
		else
			Log.d("JsonUtil", "Missing value for key " + obj_json_field + "!");

		return str;
	}

	/**
	 * Return the value as a int of an element, if found.
	 * 
	 * @param obj_json_object
	 *            object of type {@link JsonObject}
	 * @param obj_json_field
	 *            key for the value to find
	 * @return
	 *            value as int or 0
	 */
	public static int getJsonIntField(JsonObject obj_json_object, String obj_json_field) {
		int i = 0;

		// Only a missing key or JSON null gives 0; a present value that is not a number makes the
		// Gson getter throw instead of returning 0.
		if (obj_json_object.has(obj_json_field))
			i = obj_json_object.get(obj_json_field).isJsonNull() ? 0 : obj_json_object.get(obj_json_field).getAsInt();
		else
			Log.d("JsonUtil", "Missing value for key " + obj_json_field + "!");

		return i;
	}
	
	/**
	 * Return the value as a float of an element, if found.
	 * 
	 * @param obj_json_object
	 *            object of type {@link JsonObject}
	 * @param obj_json_field
	 *            key for the value to find
	 * @return
	 *            value as float or 0
	 */
	public static float getJsonFloatField(JsonObject obj_json_object, String obj_json_field) {
		float f = 0;

		if (obj_json_object.has(obj_json_field))
			f = obj_json_object.get(obj_json_field).isJsonNull() ? 0 : obj_json_object.get(obj_json_field).getAsFloat();
		else
			Log.d("JsonUtil", "Missing value for key " + obj_json_field + "!");

		return f;
	}

	/**
	 * Return the value as a Double of an element, if found.
	 * 
	 * @param obj_json_object
	 *            object of type {@link JsonObject}
	 * @param obj_json_field
	 *            key for the value to find
	 * @return
	 *            value as Double or 0
	 */
	public static Double getJsonDoubleField(JsonObject obj_json_object, String obj_json_field) {
		// Although the type is boxed, the result is never null: a missing key or JSON null yields
		// 0.0.
		Double d = 0.0;

		if (obj_json_object.has(obj_json_field))
			d = obj_json_object.get(obj_json_field).isJsonNull() ? 0 : obj_json_object.get(obj_json_field).getAsDouble();
		else
			Log.d("JsonUtil", "Missing value for key " + obj_json_field + "!");

		return d;
	}
	
	/**
	 * Return the value as a boolean of an element, if found.
	 * 
	 * @param obj_json_object
	 *            object of type {@link JsonObject}
	 * @param obj_json_field
	 *            key for the value to find
	 * @return
	 *            value as boolean or false
	 */
	public static boolean getJsonBooleanField(JsonObject obj_json_object, String obj_json_field) {
		// A missing key and JSON null both give false, so callers cannot tell them apart from a
		// real false.
		boolean b = false;

		if (obj_json_object.has(obj_json_field))
			b = obj_json_object.get(obj_json_field).isJsonNull() ? false : obj_json_object.get(obj_json_field).getAsBoolean();
		else
			Log.d("JsonUtil", "Missing value for key " + obj_json_field + "!");

		return b;
	}
}
