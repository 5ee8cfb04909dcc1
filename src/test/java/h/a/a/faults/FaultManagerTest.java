/*
 * Checks that a fault added with a lifetime counts as active and sets hasFaults. A fault whose
 * expiry is already past, or a key never added, is not active.
 */
package h.a.a.faults;

import android.app.Application;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FaultManagerTest {
  @Test
  public void aFaultIsActiveUntilItExpires() {
    // FaultManager keeps static state, and init must run before faults are added.
    FaultManager.init(RuntimeEnvironment.getApplication());

    FaultManager.addFaultExpiring(FaultCodes.codeStart, "live.png", 60, "Cannot decode");
    assertTrue(FaultManager.isFaultActive("live.png"));
    assertTrue(FaultManager.hasFaults());

    // The expiry is one second before now, so isFaultActive has to compare it with the current
    // time.
    Fault expired = new Fault(FaultCodes.codeStart, "Cannot decode", LocalDateTime.now().minusSeconds(1));
    expired.setKey("old.png");
    FaultManager.putFault(expired);
    assertFalse(FaultManager.isFaultActive("old.png"));
    assertFalse(FaultManager.isFaultActive("never.png"));
  }
}
