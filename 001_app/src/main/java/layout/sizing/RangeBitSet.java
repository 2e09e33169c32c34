/*
 * BitSet subclass whose scanning, counting and range methods loop over every index below size(),
 * one bit at a time.
 */
package layout.sizing;

import java.util.BitSet;

/**
 *  BitSet whose scanning and range methods work bit by bit.
 */
class RangeBitSet extends BitSet {

  public RangeBitSet() {
    super();
  }

  public RangeBitSet( int size ) {
    super( size );
  }

  /**
   * Returns -1 when no set bit lies at or after start within size().
   */
  public int nextSetBit( int start ) {
    int length = size();
    for( int i = start; i < length; ++i ) {
      if( get( i ) ) {
        return i;
      }
    }

    return -1;
  }

  public int cardinality() {
    int count = 0;
    int length = size();
    for( int i = 0; i < length; ++i ) {
      if( get( i ) ) {
        count += 1;
      }
    }
    return count;
  }

  public void clear( int start, int end ) {
    for( int i = start; i < end; ++i ) {
      clear( i );
    }
  }

  public void set( int start, int end ) {
    for( int i = start; i < end; ++i ) {
      set( i );
    }
  }

}
