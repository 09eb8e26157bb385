/*
 * Checks ShuffledCycle for sizes 2 to 6 over 50 rounds each: every round of size draws from next()
 * must cover each index exactly once, and no draw may equal the one before it.
 */
package com.calnedor.appforchildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShuffledCycleTest {

    @Test
    public void everyIndexOncePerRoundAndNoRepeatAcrossRounds() {
        for (int size = 2; size <= 6; size++) {
            ShuffledCycle cycle = new ShuffledCycle(size);
            // Not reset between rounds, so the no-repeat check also spans the seam between one
            // round and the next; -1 lets the first draw pass.
            int previous = -1;
            for (int round = 0; round < 50; round++) {
                Set<Integer> seen = new HashSet<>();
                for (int i = 0; i < size; i++) {
                    int next = cycle.next();
                    assertNotEquals("repeat at size " + size + ", round " + round, previous, next);
                    seen.add(next);
                    previous = next;
                }
                assertEquals(size, seen.size());
            }
        }
    }
}
