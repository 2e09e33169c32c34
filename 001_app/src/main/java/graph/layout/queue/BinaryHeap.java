/*
 * Keeps keyed entries in an array-backed binary min-heap under the given comparator, with the root
 * at slot 1 and slot 0 used as a sentinel during sift-up. Each entry records its current slot in
 * index, and every move updates it, so remove and the key-change methods start from an entry's
 * slot without searching. add and the key changes restore order through siftUp or siftDown, and
 * the array grows by 1024 slots when it is full.
 */
package graph.layout.queue;

import java.util.Comparator;

/**
 * A binary heap of keyed entries, ordered by a comparator on the keys.
 */
/* package */
class BinaryHeap {

  static class HeapEntry {   
    Object value;            
    Object key;              
    int index;               
    HeapEntry(Object key, Object value, int index) {
      this.key = key;
      this.value = value;
      this.index = index;
    }
  }

  public BinaryHeap(int capacity, Comparator order) {
    // Two extra slots: slot 0 for the sentinel and one past the last entry, which siftDown writes
    // to.
    heap = new HeapEntry[capacity + 2];
    count = 0;                   
    this.capacity = capacity;    
    this.comparator = order;     
  }
  
  /**
   * Adds an entry of the given key and value to the heap and returns it.
   */
  public HeapEntry add(Object key, Object value) {
    if (count == capacity) {
      capacity += 1024;
      HeapEntry[] nheap = new HeapEntry[capacity + 2];
      System.arraycopy(heap, 0, nheap, 0, heap.length);
      heap = nheap;
    }
    count++;
    HeapEntry result = new HeapEntry(key, value, count);
    siftUp(count, result);
    return result;
  }

  public void clear() {
    boolean ss = NodeQueue.stopRequested != 0;
    for(int i = heap.length - 1; i >= 0; i--) {
      heap[i] = null;
      if (ss) return;
    }
    count = 0;
  }
  
  void siftUp(int modified, HeapEntry node) {
    boolean ss = NodeQueue.stopRequested != 0;
    // Putting node in slot 0 stops the loop at the root: once j reaches 0 the comparison is node
    // against itself, which is not greater than zero.
    heap[0] = node;
    int j = modified / 2;
    HeapEntry v = heap[j];
                                     
    // Moves each larger parent down one level until a parent that is not above node is found; for
    // example key 2 at slot 5, under key 7 at slot 2 and root key 1, moves 7 to slot 5, stops at 1
    // and lands in slot 2.
    while (comparator.compare(v.key, node.key) > 0) {
      heap[modified] = v;
      v.index = modified;
      modified = j;              
      j >>= 1;                       
      v = heap[j]; 
      if (ss) return;
    }
    heap[modified] = node;
    node.index = modified;
  }
  
  void siftDown(int modified, HeapEntry node) {
    boolean ss = NodeQueue.stopRequested != 0;
    int j = modified << 1;
    heap[count + 1] = heap[count];
    while (j <= count) {
      HeapEntry v = heap[j];
      if (ss) return;
      // Follows the smaller child; j < count guarantees that slot j + 1 holds an entry.
      if (j < count && comparator.compare(heap[j + 1].key, v.key) < 0) {
        j++;
        v = heap[j]; 
      }
      if (comparator.compare(node.key, v.key) <= 0) {
        break;
      }
      heap[modified] = v;
      v.index = modified;
      modified = j;
      j <<= 1;
      if (ss) break;
    }
    heap[modified] = node;
    node.index = modified;
  }
  
  public void remove(HeapEntry node) {
    // The last entry fills the removed entry's slot, then moves down if its key is larger than the
    // removed key and up otherwise.
    HeapEntry m = heap[count];
    heap[count] = null;
    count--;
    if (node != m) {
      int comp = comparator.compare(m.key, node.key);
      if (comp > 0) {
        siftDown(node.index, m);
        if (NodeQueue.stopRequested == 0) return;
      }
      siftUp(node.index, m);
    }
  }

  /**
   * Only sifts up, so order holds only when the new key is not larger than the old one.
   */
  public void updateKey(HeapEntry node, Object key) {
    node.key = key;
    siftUp(node.index, node);
  }

  /**
   * Picks the direction by comparing the new key with the old one: a smaller key sifts up, any
   * other sifts down through replaceKey.
   */
  public void decreaseKey(HeapEntry node, Object key) {
    if(comparator.compare(key, node.key) < 0) {
      updateKey(node, key);
      if (NodeQueue.stopRequested == 0) return;
    }
    replaceKey(node, key);
  }
  
  public void replaceKey(HeapEntry node, Object key) {
    node.key = key;
    siftDown(node.index, node);
  }
  
  /**
   * Returns the least heap entry. Does not take the element from the heap.
   */
  public HeapEntry peek() {
    // Returns null on an empty heap, because removal clears the last filled slot.
    return heap[1];                 // Leave a heap[0] for sentinel!
  }
  
  public boolean isEmpty() {
    return count == 0;
  }
  
  public int size() {
    return count;
  }
  
  private int capacity;
  private HeapEntry[] heap;
  private int count;

  private Comparator comparator;  
}
