/*
 * Converts JSON text to and from plain Java values using org.json. toJson wraps the value with
 * JSONObject.wrap and prints the result. fromJson reads one value with JSONTokener, then toPlain
 * walks it recursively: objects become HashMaps, arrays become ArrayLists, and JSON null becomes
 * Java null.
 */
package com.fennelia.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON text to and from plain Java values: objects are Maps, arrays are Lists.
 */
public class Json {

	public static String toJson(Object value)
	{
		Object wrapped = JSONObject.wrap(value);
		// JSONObject.wrap returns a String unchanged, and String.valueOf would print it bare, so a
		// lone string is quoted to stay valid JSON; e.g. hi becomes "hi" with its quotes.
		return (wrapped instanceof String) ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped);
	}

	public static <T> T fromJson(String json, Class<T> type)
	{
		try
		{
			// type.cast throws ClassCastException when the top value has another shape, e.g.
			// asking for Map.class on the text [1], which yields a List.
			return type.cast(toPlain(new JSONTokener(json).nextValue()));
		}
		catch (JSONException e)
		{
			// Parse errors surface as an unchecked IllegalArgumentException that keeps the
			// JSONException as its cause.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	private static Object toPlain(Object value) throws JSONException
	{
		if (value instanceof JSONObject)
		{
			JSONObject object = (JSONObject) value;
			Map<String, Object> map = new HashMap<String, Object>();
			for (Iterator<String> keys = object.keys(); keys.hasNext();)
			{
				String key = keys.next();
				map.put(key, toPlain(object.get(key)));
			}
			return map;
		}
		if (value instanceof JSONArray)
		{
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++)
				list.add(toPlain(array.get(i)));
			return list;
		}
		// The JSONObject.NULL sentinel becomes a real null in maps and lists; numbers, strings and
		// booleans pass through as org.json parsed them.
		return value == JSONObject.NULL ? null : value;
	}
}
