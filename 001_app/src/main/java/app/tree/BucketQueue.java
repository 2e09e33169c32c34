/*
 * Keeps nodes in one list per integer level from 0 to maxLevel and hands out nodes from the
 * highest nonempty level first. currentLevel caches the highest level that may hold nodes: push
 * and append raise it, and pop and isEmpty lower it lazily past emptied buckets. The cancellation
 * flag is read once on entry.
 */
package app.tree;

import app.graph.Node;
import app.graph.NodeList;

class BucketQueue implements LevelQueue
{
  private int maxLevel;
  /**
   * -1 means no bucket is known to hold nodes.
   */
  private int currentLevel;
  private NodeList[] buckets;

  public BucketQueue(int maxLevel)
  {
	  boolean cancelled = GraphComponents.cancelled;
    this.maxLevel = maxLevel;
    this.currentLevel = -1;
    // Init buckets -- additional level for zero value
    this.buckets = new NodeList[maxLevel + 1];
    for (int i = 0; i < maxLevel + 1; i++)
    {
      this.buckets[i] = new NodeList();
      if (cancelled) break;
    }

  }

  public Node pop()
  {
	  boolean cancelled = GraphComponents.cancelled;
    // find nonempty queue
    while (currentLevel >= 0 && buckets[currentLevel].isEmpty())
    {
      currentLevel--;
      if (cancelled) break;
    }
    if (currentLevel >= 0) return buckets[currentLevel].popNode();
    return null;
  }

  public Node poll()
  {
    return pop();
  }

  public void push(Node newNode, int level)
  {
    // level must lie in 0..maxLevel, or the array access throws.
    this.buckets[level].offerFirst(newNode);
    if (level > currentLevel) currentLevel = level;
  }

  public void append(Node newNode, int level)
  {
    // Appended nodes are popped last within their level.
    this.buckets[level].add(newNode);
    if (level > currentLevel) currentLevel = level;
  }

  public void add(Node newNode, int level)
  {
    append(newNode, level);
  }

  /**
   * Overrides LevelQueue.
   */
  public boolean isEmpty()
  {
	  boolean cancelled = GraphComponents.cancelled;
    // find nonempty queue
    while (currentLevel >= 0 && buckets[currentLevel].isEmpty())
    {
      currentLevel--;
      if (cancelled) break;
    }
    return currentLevel < 0;
  }

  /**
   * Overrides LevelQueue.
   */
  public void clear()
  {
	  boolean cancelled = GraphComponents.cancelled;
    for (int i = 0; i <= maxLevel; i++)
    {
      buckets[i].clear();
      if (cancelled) return;
    }
    currentLevel = -1;
  }
}
