/*
 * Gson adapter that writes a Date as yyyy-MM-dd'T'HH:mm:ss text and parses such text back with the
 * same pattern, both in the JVM's default time zone; text that does not parse ends as a
 * JsonParseException.
 */
package com.zendavio.cocosoftrestapi.tools;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates as yyyy-MM-dd'T'HH:mm:ss in the device's time zone, like UTCDateTypeAdapter for UTC.
 */
public class DateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date>
{
	/**
	 * SimpleDateFormat keeps mutable state while formatting and parsing, so both methods are
	 * synchronized on the adapter that owns this one instance.
	 */
	private final DateFormat dateFormat;

	public DateTypeAdapter()
	{
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	}

	@Override
	public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext)
	{
		return new JsonPrimitive(dateFormat.format(date));
	}

	@Override
	public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext)
	{
		try
		{
			return dateFormat.parse(jsonElement.getAsString());
		} catch (ParseException e)
		{
			// Gson expects JsonParseException, so the checked ParseException is wrapped.
			throw new JsonParseException(e);
		}
	}
}
