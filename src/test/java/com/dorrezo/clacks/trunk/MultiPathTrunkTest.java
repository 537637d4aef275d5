/*
 * Checks how MultiPathTrunk moves a flimsy through towers in the order they were added, with jumps
 * to labelled towers. It also checks the three ways LoopingTower can end its loop back to "entry".
 */
package com.dorrezo.clacks.trunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

public class MultiPathTrunkTest {
    /**
     * Counts send calls and lets every call continue.
     */
    private static class Counter implements Tower {
        int sends;

        @Override
        public Navigation receive(Flimsy flimsy) {
            return flimsy.CONTINUE;
        }

        @Override
        public Navigation send(Flimsy flimsy) {
            sends++;
            return flimsy.CONTINUE;
        }

        @Override
        public Navigation shutdown(Flimsy flimsy) {
            return flimsy.CONTINUE;
        }
    }

    /**
     * Sends one flimsy through body, loop, after, exit and returns the counts of body, after and
     * exit.
     */
    private static String route(LoopingTower loop) {
        Counter body = new Counter();
        Counter after = new Counter();
        Counter exit = new Counter();
        MultiPathTrunk trunk = new MultiPathTrunk();
        // body is labelled "entry" and exit is labelled "exit"; the loop tower sits between body
        // and after.
        trunk.addTower(body, "entry").addTower(loop).addTower(after).addTower(exit, "exit");
        trunk.send(new BareFlimsy());
        return body.sends + " " + after.sends + " " + exit.sends;
    }

    @Test
    public void loopingTowerStopsContinuesOrJumpsAfterItsPasses() {
        // The loop returns to entry until body has run the given number of times. Then stop ends
        // the trip, continue passes on to after and exit, and jump goes straight to exit, skipping
        // after.
        assertEquals("3 0 0", route(LoopingTower.stopAfter(3, "entry")));
        assertEquals("2 1 1", route(LoopingTower.continueAfter(2, "entry")));
        assertEquals("4 0 1", route(LoopingTower.jumpAfter(4, "entry", "exit")));
    }

    @Test
    public void unknownLabelsThrow() {
        MultiPathTrunk trunk = new MultiPathTrunk();
        trunk.addTower(new Counter(), "entry");
        // Starting a send at an unknown label throws. So does a jump to an unknown label, once the
        // loop reaches it after its single pass.
        assertThrows(NavigationException.class, () -> trunk.send(new BareFlimsy(), "nowhere"));
        trunk.addTower(LoopingTower.jumpAfter(1, "entry", "nowhere"));
        assertThrows(NavigationException.class, () -> trunk.send(new BareFlimsy(), "entry"));
    }
}
