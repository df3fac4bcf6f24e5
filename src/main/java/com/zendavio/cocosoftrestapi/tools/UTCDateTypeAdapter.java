/*
 * Converts UTCDate values to and from JSON strings in the yyyy-MM-dd'T'HH:mm:ss pattern, read and
 * written in UTC through one shared formatter.
 */
package com.zendavio.cocosoftrestapi.tools;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.zendavio.cocosoftrestapi.entities.UTCDate;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class UTCDateTypeAdapter implements JsonSerializer<UTCDate>, JsonDeserializer<UTCDate>
{
	/**
	 * SimpleDateFormat is not thread-safe, so both adapter methods are synchronized on this
	 * instance.
	 */
	private final DateFormat dateFormat;

	public UTCDateTypeAdapter()
	{
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); //Formats and parses dates in UTC
	}

	@Override
	public synchronized JsonElement serialize(UTCDate date, Type type, JsonSerializationContext jsonSerializationContext)
	{
		return new JsonPrimitive(dateFormat.format(date));
	}

	@Override
	public synchronized UTCDate deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext)
	{
		try
		{
			UTCDate utcDate = new UTCDate();
			// The parsed Date is used only for its millisecond value, which is copied into a new
			// UTCDate.
			utcDate.setTime(dateFormat.parse(jsonElement.getAsString()).getTime());
			return utcDate;
		} catch (ParseException e)
		{
			// Text that does not match the pattern is rethrown as Gson's unchecked
			// JsonParseException.
			throw new JsonParseException(e);
		}
	}
}
