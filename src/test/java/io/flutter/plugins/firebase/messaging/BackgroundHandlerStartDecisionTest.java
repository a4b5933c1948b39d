/*
 * Pins the decision table that decide(handle, manifestFlag) must keep, and how manifestValue turns
 * raw meta-data into that flag.
 */
package io.flutter.plugins.firebase.messaging;

import static io.flutter.plugins.firebase.messaging.BackgroundHandlerStartDecision.Action.*;
import static io.flutter.plugins.firebase.messaging.BackgroundHandlerStartDecision.decide;
import static io.flutter.plugins.firebase.messaging.BackgroundHandlerStartDecision.manifestValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BackgroundHandlerStartDecisionTest {
  @Test
  public void decisionTable() {
    assertEquals(START, decide(42L, null));
    assertEquals(START, decide(42L, true));
    // A zero handle skips unless the flag is false.
    assertEquals(SKIP, decide(0L, null));
    assertEquals(SKIP, decide(0L, true));
    // An explicit false wins over any handle and also asks for the stored handles to be cleared.
    assertEquals(SKIP_AND_CLEAR, decide(42L, false));
    assertEquals(SKIP_AND_CLEAR, decide(0L, false));
  }

  @Test
  public void manifestValueAcceptsBooleansAndTrueFalseStringsOnly() {
    assertEquals(Boolean.FALSE, manifestValue(false));
    assertEquals(Boolean.TRUE, manifestValue("TRUE"));
    assertEquals(Boolean.FALSE, manifestValue("false"));
    // Only Booleans and true or false strings in any case count; anything else gives null, which
    // is read as no opt-out.
    assertNull(manifestValue("yes"));
    assertNull(manifestValue(0));
    assertNull(manifestValue(null));
  }
}
