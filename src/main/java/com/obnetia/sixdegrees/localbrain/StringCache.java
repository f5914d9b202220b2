package com.obnetia.sixdegrees.localbrain;

import com.obnetia.sixdegrees.nouns.BaseNoun;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Category;

/**
 * This cache is used to cache localBrain Nouns, based on a id or name
 * string.  This allows for rapid look up by string, which may or may not
 * be static.
 */

public class StringCache {

  private HashMap mHash = new HashMap();

  static Class stringCacheClass;

  static Category mLog =
      Category.getInstance((stringCacheClass != null
          ? stringCacheClass
          : (stringCacheClass =
                 classForName("com.obnetia.sixdegrees.localbrain.StringCache")
             ))
        );

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /** Size of the cache. */
  private static final int CACHE_MAX = 1000;
  
  /** amount to reduce when oversized */
  private static final int CACHE_VARIANCE = 100;


  /**
   * Shrinks the cache when it has reached its maximum size.
   */
  public synchronized void checkSize() {

    // Runs only at 1000 entries or more and shrinks the cache to 900.
    if ( mHash.size() >= CACHE_MAX ) {

      // If we have reached or exceeded the maximum size of the hash
      // table, reduce it to a size of CACHE_MAX - CACHE_VARIANCE by
      // removing the least used entries first: each pass removes the
      // entries with the lowest count and finds the next lowest count.
      int viLastLowest = 0;
      // Each pass removes entries whose count equals viLastLowest and finds the smallest count
      // above it. The first pass therefore removes never-read entries (count 0).
      int viLowest     = Integer.MAX_VALUE;
      Collection voCol = mHash.values();
      Iterator voIt    = voCol.iterator();
      
      // Worked example: 1000 entries, 50 at count 0 and 80 at count 2 as the lowest. Pass 1 leaves
      // 950 and records 2; pass 2 removes count-2 entries until 900 remain, so only 50 of the 80
      // go, in hash order.
      while( voIt.hasNext() && ( mHash.size() > CACHE_MAX - CACHE_VARIANCE )) {
        while( voIt.hasNext() && ( mHash.size() > CACHE_MAX - CACHE_VARIANCE )) {
          StringCacheNode voNode = (StringCacheNode) voIt.next();
          if ( viLastLowest == voNode.getCount() ) {
            // Removing through the values iterator removes the whole map entry.
            voIt.remove();
          }
          else if (( voNode.getCount() < viLowest ) &&
                   ( voNode.getCount() > viLastLowest )) {
            viLowest = voNode.getCount();
          }
        }
        
        // start over
        viLastLowest = viLowest;
        viLowest     = Integer.MAX_VALUE;
        // The previous iterator is exhausted, so each pass needs a fresh one.
        voIt = voCol.iterator();
      }
    }
  }


  public synchronized void clear() {
    mHash.clear();
  }
  
  
  /**
   * Looks up a noun and counts the access.
   *
   * @param inKey
   *
   * @return the cached noun, or null
   */
  public synchronized BaseNoun getValue( String inKey ) {
    
    StringCacheNode voNode = (StringCacheNode) mHash.get( inKey );

    if ( voNode != null ) {
      // Reads raise the count, which is what keeps an entry through eviction.
      voNode.incCount();
      return voNode.getNoun();
    }

    return null;
  }

  
  /**
   * Inserts a noun, shrinking the cache first if needed.
   *
   * @param inKey
   * @param inNoun
   */
  public synchronized void insertValue(
    String     inKey,
    BaseNoun   inNoun ) {

    // maintain the cache size
    checkSize();

    // do the insertion
    insertValueNoResize( inKey, inNoun );
  }

  
  /**
   * Inserts a noun without checking the cache size.
   *
   * @param inKey
   * @param inNoun
   */
  public synchronized void insertValueNoResize(
    String     inKey,
    BaseNoun   inNoun ) {
    
    // An existing key gets a fresh node, which resets its count to 0.
    mHash.put( inKey , new StringCacheNode( inNoun ));
  }
  
  
  /**
   * A cached noun with its access count.
   */
  private class StringCacheNode {
    
    private BaseNoun mNoun;
    private int      mCount;

    /**
     * Constructor
     *
     * @param inNoun
     */
    public StringCacheNode ( BaseNoun inNoun ) {
      mNoun  = inNoun;
      // New entries start at 0 and are the first to go on eviction.
      mCount = 0;
    }

    public int getCount() {
      return mCount;
    }

    public BaseNoun getNoun() {
      return mNoun;
    }

    public void incCount() {
      mCount++;
    }

    public void setCount( int inCount ) {
      mCount = inCount;
    }

    public void setNoun( BaseNoun inNoun ) {
      mNoun = inNoun;
    }
  }
}
