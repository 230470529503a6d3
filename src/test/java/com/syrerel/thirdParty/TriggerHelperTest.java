package com.syrerel.thirdParty;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game's trigger throttle and nesting counters (plain Java: TriggerHelper uses no Android). */
public class TriggerHelperTest {
    private final TriggerHelper triggers = new TriggerHelper();

    @Test
    public void canTriggerOncePerSecondCountedFromTheLastAllowedCall() throws Exception {
        // The first call for an id is always allowed.
        assertTrue(triggers.CanTrigger(5));
        Thread.sleep(600);
        assertFalse(triggers.CanTrigger(5));
        // 1050 ms after the allowed call, 450 ms after the refused one: refusals restart nothing.
        Thread.sleep(450);
        assertTrue(triggers.CanTrigger(5));
    }

    @Test
    public void nestedPushesNeedAsManyPullsAndExtraPullsClampAtZero() {
        // Two pushes need two pulls before CanBytrigeer turns false.
        triggers.pushTriggerId(5);
        triggers.pushTriggerId(5);
        triggers.pullTriggerId(5);
        assertTrue(triggers.CanBytrigeer(5));
        triggers.pullTriggerId(5);
        assertFalse(triggers.CanBytrigeer(5));

        // A pull at zero stays at zero, so a single push makes the id triggerable again.
        triggers.pullTriggerId(5);
        triggers.pushTriggerId(5);
        assertTrue(triggers.CanBytrigeer(5));
    }
}
