/*
 * Gson adapter that prints a Joda DateTime as yyyy-MM-dd'T'HH:mm:ss in UTC and parses such text
 * back into a DateTime in UTC; text that does not match ends as a JsonParseException.
 */
package com.zendavio.cocosoftrestapi.tools;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.lang.reflect.Type;

/**
 * Joda DateTime values as yyyy-MM-dd'T'HH:mm:ss in UTC, like UTCDateTypeAdapter does for UTCDate.
 */
public class UTCDateTimeTypeAdapter implements JsonSerializer<DateTime>, JsonDeserializer<DateTime>
{
	/**
	 * Joda formatters are immutable, so one instance serves concurrent calls without locking;
	 * withZoneUTC makes a DateTime of 14:00 at +02:00 print as 12:00.
	 */
	private final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").withZoneUTC();

	@Override
	public JsonElement serialize(DateTime dateTime, Type type, JsonSerializationContext jsonSerializationContext)
	{
		return new JsonPrimitive(dateTimeFormatter.print(dateTime));
	}

	@Override
	public DateTime deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext)
	{
		try
		{
			return dateTimeFormatter.parseDateTime(jsonElement.getAsString());
		} catch (IllegalArgumentException e)
		{
			// parseDateTime reports unmatched text with IllegalArgumentException.
			throw new JsonParseException(e);
		}
	}
}
