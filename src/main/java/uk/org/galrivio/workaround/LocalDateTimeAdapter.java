/*
 * Converts a joda LocalDateTime to and from JSON text for Gson. It writes the ISO form from
 * toString and reads it back with LocalDateTime.parse; a JSON null maps to a null value in both
 * directions.
 */
package uk.org.galrivio.workaround;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.joda.time.LocalDateTime;

/**
 * Gson adapter that writes a joda LocalDateTime as its ISO text.
 */
public class LocalDateTimeAdapter extends TypeAdapter<LocalDateTime> {
  @Override
  public void write(JsonWriter out, LocalDateTime value) throws IOException {
    if (value == null) {
      out.nullValue();
    } else {
      out.value(value.toString());
    }
  }

  @Override
  public LocalDateTime read(JsonReader in) throws IOException {
    // The null token must be consumed with nextNull, or the reader would still be positioned on
    // it.
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }
    return LocalDateTime.parse(in.nextString());
  }
}
