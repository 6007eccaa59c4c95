/*
 * Linked grid node whose constructor stores only col and row; state, cost and hits start at zero.
 */
package jdev;

final class PathNode
{
  byte col;
  byte row;
  byte state = 0; int cost = 0;
  int hits = 0;
  PathNode next = null;

  public PathNode(PathFinder finder, PathNode parent, byte col, byte row)
  {
    this.col = col; this.row = row;
  }
}
