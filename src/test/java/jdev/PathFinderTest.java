/*
 * Tests PathFinder on a 5 by 5 grid built without a map: cells are blocked by hand, a route is
 * searched from (0, 0) to (4, 0), and the steps left in path are checked.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PathFinderTest {
	@Test
	public void findsTheWayRoundAWall() {
		PathFinder finder = new PathFinder(null, (byte) 0, (byte) 0, (byte) 0, (byte) 0, Game2.directionOffsets, 5, 5);
		// Column 2 is blocked in rows 0 to 3, leaving row 4 as the only gap.
		for (int row = 0; row < 4; row++) {
			finder.setBlocked(2, row);
		}
		finder.findPath((byte) 0, (byte) 0, (byte) 4, (byte) 0, Game2.directionOffsets);
		byte[] last = (byte[]) finder.path.lastElement();
		assertEquals(4, last[0]);
		assertEquals(0, last[1]);
		boolean roundTheEnd = false;
		for (int i = 0; i < finder.path.size(); i++) {
			byte[] step = (byte[]) finder.path.elementAt(i);
			assertTrue(step[0] != 2 || step[1] == 4);
			roundTheEnd |= step[1] == 4;
		}
		assertTrue(roundTheEnd);
		// The shortest way round is 4 steps down, 4 across and 4 back up, twelve moves.
		assertEquals(12, finder.path.size());
	}

	@Test
	public void noPathWhenWalledIn() {
		PathFinder finder = new PathFinder(null, (byte) 0, (byte) 0, (byte) 0, (byte) 0, Game2.directionOffsets, 5, 5);
		// With all five rows of column 2 blocked no route exists, and path must stay empty.
		for (int row = 0; row < 5; row++) {
			finder.setBlocked(2, row);
		}
		finder.findPath((byte) 0, (byte) 0, (byte) 4, (byte) 0, Game2.directionOffsets);
		assertEquals(0, finder.path.size());
	}
}
