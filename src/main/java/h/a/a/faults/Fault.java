package h.a.a.faults;

import com.google.common.base.Strings;
import com.google.gson.annotations.SerializedName;

import org.joda.time.LocalDateTime;

/**
 * Gson-serialised record of one fault. The schedule, layout, region, media and widget ids stay 0
 * unless the full constructor sets them.
 */
public class Fault {
  /**
   * When serialising, dictionary keys need to be unique.
   * Since multiple faults can share a FaultCode, we use this to generate a more unique key.
   */
  @SerializedName("key")
  private String key;

  /**
   * Taken from the clock when the instance is constructed.
   */
  @SerializedName("date")
  private LocalDateTime date = LocalDateTime.now();

  /**
   * Gets the fault code, a numeric code identifying the nature of the fault.
   */
  @SerializedName("code")
  private int code;

  /**
   * Gets the reason describing the fault, a free-text string.
   */
  @SerializedName("reason")
  private String reason;

  /**
   * Gets the date the fault is set to expire.
   * After this date, the fault is no longer relevant to the client.
   */
  @SerializedName("expires")
  private LocalDateTime expires;
  /**
   * Gets the ID of the schedule, associated with this fault,
   * if there is a schedule associated with this fault.
   */
  @SerializedName("scheduleId")
  private int scheduleId;
  /**
   * Gets the ID of the layout, associated with this fault,
   * if there is a layout associated with this fault.
   */
  @SerializedName("layoutId")
  private int layoutId;
  /**
   * Gets the ID of the region, associated with this fault,
   * if there is a region associated with this fault.
   */
  @SerializedName("regionId")
  private int regionId;
  /**
   * Gets the ID of the media, associated with this fault,
   * if there is a media file associated with this fault.
   */
  @SerializedName("mediaId")
  private int mediaId;
  /**
   * Serialised like the other ids, and 0 when no widget applies.
   */
  @SerializedName("widgetId")
  private int widgetId;

  /**
   * Initialises an instance of the Fault class.
   *
   * @param code   The fault code identifying the nature of the fault.
   * @param reason The reason describing the fault.
   */
  public Fault(int code, String reason) {
    this.code = code;
    this.reason = reason;
  }

  /**
   * Gets the fault code, a numeric code identifying the nature of the fault.
   */
  public int getCode() {
    return code;
  }

  /**
   * Gets the unique key of this fault.
   */
  public String getKey() {
    // Without an explicit key the code becomes the key; for example, code 2001 gives "2001". Two
    // unkeyed faults with the same code therefore overwrite each other in a keyed map.
    return Strings.isNullOrEmpty(key) ? "" + code : key;
  }

  /**
   * Gets the reason describing the fault, a free-text string.
   */
  public String getReason() {
    return reason;
  }

  /**
   * Tests if the fault is expired.
   *
   * @return true if the configured Expires date has passed, otherwise false
   */
  public boolean isExpired() {
    // With no expiry date, the fault never expires.
    if (expires == null) {
      return false;
    }

    // Checked against the clock on every call, so the result can change with no field changing.
    return expires.isBefore(LocalDateTime.now());
  }

  /**
   * Sets the Key property.
   *
   * @param key
   */
  public void setKey(final String key) {
    // Set this before the fault is stored, since storage indexes by getKey. A null or empty key
    // falls back to the code.
    this.key = key;
  }

  /**
   * Initialises an instance of the Fault class.
   *
   * @param code    The fault code identifying the nature of the fault.
   * @param reason  The reason describing the fault.
   * @param expires The date the fault is set to expire.
   */
  public Fault(final int code, final String reason, final LocalDateTime expires) {
    this.code = code;
    this.reason = reason;
    this.expires = expires;
  }

  /**
   * Initialises an instance of the Fault class.
   *
   * @param code       The fault code identifying the nature of the fault.
   * @param reason     The reason describing the fault.
   * @param expires    The date the fault is set to expire.
   * @param scheduleId The schedule id of a fault item related to schedule
   * @param layoutId   The layout id of a fault item related to layout
   * @param regionId   The region id of a fault item related to region
   * @param mediaId    The media id of a fault item related to media
   * @param widgetID   The widget id of a fault item related to widget
   */
  public Fault(final int code,
               final String reason,
               final LocalDateTime expires,
               final int scheduleId,
               final int layoutId,
               final int regionId,
               final int mediaId,
               final int widgetID) {
    this.code = code;
    this.reason = reason;
    this.expires = expires;
    this.scheduleId = scheduleId;
    this.layoutId = layoutId;
    this.regionId = regionId;
    this.mediaId = mediaId;
    this.widgetId = widgetID;
  }
}
