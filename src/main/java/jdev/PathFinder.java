/*
 * Finds a path on a grid with a best-first search whose cost is the steps taken so far plus the
 * Manhattan distance to the target. The blocked grid marks walls in bit 0. It is filled from the
 * level by markBlocked, or cell by cell by setBlocked and clearBlocked, and must be set before
 * findPath runs. findPath reuses one PathNode per cell and resets their state on each call: 0
 * unseen, 1 open, 2 closed. It leaves the result in path as {col, row} byte pairs from the first
 * step to the target, and path is empty when the target cell is never closed.
 */
package jdev;

import java.util.Vector;

/**
 * Represents an A* pathfinding algorithm to get from a source point to a
 * destination point through a grid of blocked nodes.
 */
public final class PathFinder {
	private byte				targetX	= 0, targetY = 0;
	Vector						openList, closedList, path;
	private PathNode			current;
	private PathNode[][]		nodes;
	private byte[][]			moves;
	private int[][]				blocked;
	private Game2				game;

	public PathFinder(Game2 game, byte startX, byte startY, byte endX, byte endY,
			byte[][] moves, int columns, int rows) {
		this.game = game;
		this.moves = moves;
		// blocked is indexed [row][col], so every access passes y before x.
		this.blocked = new int[rows][columns];

		this.openList = new Vector(10);
		this.closedList = new Vector(10);
		this.path = new Vector();

		int rowCount = this.blocked.length;

		this.nodes = new PathNode[rowCount][this.blocked[0].length];

		byte col;
		for (byte row = 0; row < rowCount; ++row) {
			for (col = 0; col < this.blocked[0].length; ++col) {
				this.nodes[row][col] = new PathNode(this, null,
						col, row);
			}
		}

		// Placeholder current node; findPath replaces it with a new start node on each call.
		this.current = new PathNode(this, null, (byte) 0, (byte) 0);
	}

	/**
	 * Updates the blocked array with the walls of the level.
	 */
	final void markBlocked(int[][] map) {
		// Border rows and columns are skipped and keep whatever blocked bits they already had;
		// this method only sets bits and never clears them.
		for (int row = 1; row < map.length - 1; ++row) {
			for (int col = 1; col < map[0].length - 1; ++col) {
				int cell = map[row][col];
				int tile;
				// The tile number comes from the cell through the game's shift and mask. Tile 0 is
				// a wall, and any other tile n is a wall when the low four bits of tileFlags[2n -
				// 1] are non-zero; for example, tile 3 reads tileFlags[5].
				if ((tile = cell >> this.game.tileShifts[1] & this.game.tileMasks[0]) << 1 < 2) {
					this.blocked[row][col] |= 1;
				} else if ((this.game.tileFlags[(tile << 1) - 1] & 15) != 0) {
					this.blocked[row][col] |= 1;
				}
			}
		}

	}

	final void setBlocked(int x, int y) {
		this.blocked[y][x] |= 1;
	}

	final void clearBlocked(int x, int y) {
		// -2 masks out bit 0 only, so any other bits in the cell are kept.
		this.blocked[y][x] &= -2;
	}

	/**
	 * Begins the pathfinding from the source to the destination through the
	 * array of nodes.
	 * 
	 * @param startX
	 * @param startY
	 * @param destX
	 * @param destY
	 * @param moves
	 *            moves of A*
	 */
	final void findPath(byte startX, byte startY, byte destX, byte destY,
			byte[][] moves) {
		// All lists and node links are reset so results from an earlier search do not carry over.
		this.path.removeAllElements();
		this.openList.removeAllElements();
		this.closedList.removeAllElements();

		this.targetX = destX;
		this.targetY = destY;
		this.moves = moves;

		for (byte row = 0; row < this.blocked.length; ++row) {
			for (byte col = 0; col < this.blocked[0].length; ++col) {
				this.nodes[row][col].next = null;
				this.nodes[row][col].col = col;
				this.nodes[row][col].row = row;
				this.nodes[row][col].state = 0;
			}
		}
		// Create new start node
		this.current = new PathNode(this, null, startX, startY);
		this.current.cost = Integer.MAX_VALUE;
		this.addToOpen(this.current);

		PathNode node;

		do {
			if (this.current.col == this.targetX && this.current.row == this.targetY) {
				if (this.current.state != 2) {
					this.current.state = 2;
					this.closedList.addElement(this.current);
				}
				break;
			}
			
			// Adjacent cell evaluation
			for (int move = 0; move < this.moves.length; ++move) {
				byte nextX;
				byte nextY;
				// A move is taken only if the new cell lies inside the grid, differs from the
				// current cell and is not blocked. Coordinates are bytes, so the grid must stay
				// under 128 cells in each direction.
				if ((nextX = (byte) (this.moves[move][0] + this.current.col)) >= 0
						&& nextX < this.blocked[0].length
						&& (nextY = (byte) (this.moves[move][1] + this.current.row)) >= 0
						&& nextY < this.blocked.length
						&& (nextX != this.current.col || nextY != this.current.row)
						&& (this.blocked[nextY][nextX] & 1) != 1) {
					node = this.nodes[nextY][nextX];

					if (node.state == 2) {
						continue;
					}

					if (node.state == 0) {
						node.state = 1;
						node.next = this.current;
						this.updateCost(node);
						this.addToOpen(node);
					} else {
						// For a node already open, current is tried as its parent. If that raises
						// the cost, the old parent is restored; otherwise the node is reinserted
						// so its lower cost can move it to the front.
						PathNode previous = node.next;
						node.next = this.current;
						int oldCost = node.cost;
						this.updateCost(node);
						if (node.cost > oldCost) {
							node.next = previous;
							this.updateCost(node);
						} else {
							this.openList.removeElement(node);
							this.addToOpen(node);
						}
					}
				}
			}

			// When nothing is left open, the search ends without closing current. Otherwise
			// current is closed and the front of the open list is expanded next.
			this.openList.removeElement(this.current);
			if (this.openList.size() == 0) {
				break;
			}

			this.closedList.addElement(this.current);
			this.current.state = 2;
			this.current = this.openList.size() == 0 ? null : (PathNode) this.openList
					.elementAt(0);
		} while (true);

		// Only a closed target cell yields a path, which is built by following next links back and
		// inserting each cell at the front.
		node = this.nodes[this.targetY][this.targetX];
		if (this.nodes[this.targetY][this.targetX].state != 2) {
			return;
		}

		while (node.next != null) {
			this.path.insertElementAt(new byte[] { node.col, node.row }, 0);
			node = node.next;
		}

	}

	private void addToOpen(PathNode node) {
		node.state = 1;
		if (this.openList.size() == 0) {
			this.openList.addElement(node);
		} else if (node.cost <= ((PathNode) this.openList.elementAt(0)).cost) {
			this.openList.insertElementAt(node, 0);
		} else {
			this.openList.addElement(node);
		}

	}

	// Cost is the steps taken so far plus the Manhattan distance to the target.
	private void updateCost(PathNode node) {
		int distance = Math.abs(Math.abs(node.col - this.targetX)
				+ Math.abs(node.row - this.targetY));
		node.hits = node.next.hits + 1;
		node.cost = node.hits + distance;
	}
}
