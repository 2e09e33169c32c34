/*
 * First-in first-out queue in a circular array with one slot more than the capacity, so equal read
 * and write indices always mean empty. take and its aliases remove, pop and poll read at
 * readIndex. add and its aliases put, push, append and offer write at writeIndex, and both indices
 * wrap to base at limit. Neither side checks bounds, so callers must test isEmpty before taking
 * and must stay within capacity.
 */
package app.util;

import app.graph.Cursor;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import java.util.Collection;
import java.util.Iterator;

public class NodeQueue {

  private Object[] elements;
  private int base;
  private int limit;
  private int readIndex;
  private int writeIndex;
  
  private static final boolean checked = true;

  /**
   * Constructs an empty queue with the given capacity.
   */
  public NodeQueue(final int cap) {
    elements = new Object[cap + 1];
    base = 0;
    limit = base + cap + 1;
    readIndex = base;
    writeIndex = readIndex;
  }

  public NodeQueue(final Object[] initialContent, final int capacity) {
    this(capacity);
    for(int i = 0; i < initialContent.length; i++) {
      add(initialContent[i]);
    }
  }

  public NodeQueue(final Collection initialContent, final int capacity) {
    this(initialContent.iterator(),capacity);
  }
  
  public NodeQueue(final Iterator init, final int capacity) {
    this(capacity);
    while(init.hasNext()) {
      add(init.next());
    }
  }
  
  public NodeQueue(final LinkedItemList init, final int capacity) {
    this(capacity);
    for(ListCell lc = init.firstNode(); lc != null; lc = lc.successor()) {
      add(lc.getValue());
    }
  }
  
  /**
   * Consumes the cursor: remove is called on it after each element is copied, and the loop ends
   * only once hasNext is false.
   */
  public NodeQueue(final Cursor init, final int capacity) {
    this(capacity);
    while(init.hasNext()) {
      add(init.element());
      init.remove();
    }
  }

  public Object peek() {
    return elements[readIndex];
  }

  public Object take() {
    final Object result = elements[readIndex++];
    if (readIndex == limit) {
      readIndex = base;
    }
    return result;
  }

  public Object remove() {
    final Object result = elements[readIndex++];
    if (readIndex == limit) {
      readIndex = base;
    }
    return result;
  }

  public void put(final Object o) {
    elements[writeIndex++] = o;
    // Writing more elements than the capacity moves the write index onto the read index, and the
    // queue then reports empty.
    if (writeIndex == limit) {
      writeIndex = base;
    }
  }

  public void add(final Object o) {
    elements[writeIndex++] = o;
    if (writeIndex == limit) {
      writeIndex = base;
    }
  }

  public void push(final Object o) { add(o); }
  public void append(final Object o) { add(o); }
  public void offer(final Object o) { add(o); }
  public Object pop() { return take(); }
  public Object poll() { return take(); }

  public void clear() {
    readIndex = base;
    writeIndex = base;
  }

  public int size() {
    final int tmp = writeIndex - readIndex;
    // A wrapped difference is corrected by the array length. With capacity 4 (limit 5), read 3 and
    // write 1 give -2, and 5 - 0 - 2 = 3 elements, in slots 3, 4 and 0.
    return (tmp < 0) ? (limit - base + tmp) : tmp;
  }

  public int capacity() {
    return elements.length - 1;
  }

  public boolean isEmpty() {
    return readIndex == writeIndex;
  }

  public String toString() {
    String result = "size=[" + size() + ']';
    // when the content wraps around, the first part runs up to the end of the array
    for(int i = readIndex; (i < writeIndex || writeIndex < readIndex) && i < limit; ++i) {
      result = result + ' ' + elements[i].toString();
    }
    if (writeIndex < readIndex) {
      for(int i = base; i < writeIndex; ++i) {
        result = result + ' ' + elements[i].toString();
      }
    }
    return result;
  }
}
