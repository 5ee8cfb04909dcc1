/*
 * Keeps one process-wide map of faults keyed by each fault's key, loaded as JSON from the private
 * FAULTS preferences by init and written back by save. init must run before any static method
 * here, since every one reads the shared instance. Faults carry an expiry; expired ones are
 * dropped by hasFaults, hasActiveFaults(true) and isFaultActive, while describeFaults and the
 * serializers still include them.
 */
package h.a.a.faults;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.workaround.LocalDateTimeAdapter;

/**
 * Maintains a list of faults
 */
public class FaultManager {
  private static FaultManager instance;
  private final Gson gson;
  private HashMap<String, Fault> faults;

  private FaultManager() {
    GsonBuilder builder = new GsonBuilder();
    // The adapter controls how every Fault date and expiry is written to and read from JSON.
    builder.registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter());
    gson = builder.create();
  }

  public static void addFaultExpiring(int faultCode, String faultKey, int durationSeconds, String faultDescription) {
    // An existing fault with the same key is replaced, restarting its expiry; e.g. durationSeconds
    // 60 expires a minute after this call.
    Fault fault = new Fault(faultCode, faultDescription, LocalDateTime.now().plusSeconds(durationSeconds));
    fault.setKey(faultKey);
    putFault(fault);
  }

  public static void addFault(int faultCode, String faultKey, String faultDescription) {
    // 300 seconds gives a five-minute lifetime.
    addFaultExpiring(faultCode, faultKey, 300, faultDescription);
  }

  public static void putFault(Fault fault) {
    instance.faults.put(fault.getKey(), fault);
  }

  public static void removeFault(int code) {
    // Only matches faults stored under the bare code, such as one added with a null or empty key;
    // code 1001 removes key "1001" but not a fault with a custom key.
    instance.faults.remove("" + code);
  }

  private static void removeExpired() {
    // removeIf needs API 24 (N); older devices remove through the iterator so the map is not
    // modified mid-iteration.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
      instance.faults.entrySet().removeIf(entry -> entry.getValue().isExpired());
    } else {
      for (Iterator<Map.Entry<String, Fault>> it = instance.faults.entrySet().iterator(); it.hasNext(); ) {
        if (it.next().getValue().isExpired()) {
          it.remove();
        }
      }
    }
  }

  /**
   * Serialize the faults object
   */
  public static String serializeFaults() {
    return instance.gson.toJson(instance.faults);
  }

  /**
   * Serialize the fault list object
   */
  public static String serializeFaultList() {
    // Unlike serializeFaults, this gives a JSON array of faults without their map keys.
    return instance.gson.toJson(new ArrayList<>(instance.faults.values()));
  }

  /**
   * Gets a description of all the currently logged errors.
   */
  public static String describeFaults() {
    StringBuilder buffer = new StringBuilder();

    // Each fault adds one line like "[1001] reason", in the map's unspecified order.
    for (Fault fault : instance.faults.values()) {
      buffer.append("[");
      buffer.append(fault.getCode());
      buffer.append("] ");
      buffer.append(fault.getReason());
      buffer.append("\n");
    }

    return buffer.toString();
  }

  public static FaultManager getInstance() {
    return instance;
  }

  /**
   * Tests if there are any active faults.
   */
  public static boolean hasFaults() {
    return hasActiveFaults(true);
  }

  /**
   * Tests to see if there any still active faults.
   */
  public static boolean hasActiveFaults(boolean removeExpired) {
    if (removeExpired) {
      removeExpired();
    }

    return instance.faults.size() > 0;
  }

  /**
   * Initialises the FaultManager, recovers any faults that have been saved
   */
  public static void init(Context context) {
    if (instance == null) {
      instance = new FaultManager();

      try {
        String faultJson = context.getSharedPreferences("FAULTS", Context.MODE_PRIVATE).getString("faults", "[]");
        instance.faults = instance.gson.fromJson(faultJson, new TypeToken<HashMap<String, Fault>>() {
        }.getType());
      } catch (Exception e) {
        Logger.forTag("FaultManager").error("Unable to initialise faults. e: %s", e.getMessage());
        instance.faults = new HashMap<>();
      }
    }
  }

  /**
   * Tests to see if the provided fault code is currently active
   *
   * @param faultCode The Fault Code
   * @return Whether this fault code is active
   */
  public static boolean isFaultActive(String faultCode) {
    // Looks up by key, not code, and removes an expired entry as it is found.
    Fault fault = instance.faults.get(faultCode);
    if (fault != null) {
      if (fault.isExpired()) {
        instance.faults.remove(faultCode);
        return false;
      } else {
        return true;
      }
    } else {
      return false;
    }
  }

  /**
   * Saves the faults to shared preferences.
   */
  public void save(Context context) {
    // Instance method: call it on getInstance() after init. apply writes the preferences
    // asynchronously.
    SharedPreferences.Editor editor =
            context.getSharedPreferences("FAULTS", Context.MODE_PRIVATE).edit();

    if (faults.size() > 0) {
      editor.putString("faults", serializeFaults());
    } else {
      editor.putString("faults", "[]");
    }

    editor.apply();
  }
}
