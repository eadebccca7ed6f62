package xyz.aldelix.longestgameever2.Games.bomberman.xblast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The RunLengthEncoder class is an utility class: it provides
 * methods for encoding and decoding a list of bytes using run-length
 * encoding.
 */
public final class RunLengthEncoder {
  
  /**
   * Prevents instantiation of the RunLengthEncoder class.
   */
  private RunLengthEncoder() {
  }
  
  /**
   * Returns an encoded list of the given list of non-negative bytes,
   * using run-length encoding.
   * 
   * @param list
   *            a list of non-negative bytes.
   * @return an encoded list.
   * @throws IllegalArgumentException
   *             if the list contains negative bytes.
   */
  public static List<Byte> encode(List<Byte> list) {
	// Negative bytes mark runs in the output, so input data must be non-negative.
	if(list.stream().filter(b -> b < 0).count() > 0){
	    throw new IllegalArgumentException("Negatives bytes in data to encode!");
    }

	List<Byte> encoded = new ArrayList<>();
	int currentCount = 0;

	for( int i = 0 ; i < list.size() ; i++){
	    currentCount ++;
	    // A run closes at the end, on a change of value, or at 130 repeats, the longest run whose
	    // marker 2 - 130 = -128 still fits in a byte.
	    if(i + 1 >= list.size() || !list.get(i).equals(list.get(i + 1)) || currentCount > 129){
	        // Runs of one or two are copied as is, since a marker pair would not be shorter.
	        if(currentCount <= 2){
	            encoded.addAll(Collections.nCopies(currentCount , list.get(i)));
            }else{
                encoded.add( (byte) (-currentCount + 2) );
                encoded.add(list.get(i));
            }
	        currentCount = 0;
        }
    }
	return encoded;
  }
  
  /**
   * Returns a decoded list of the given run-length encoded list.
   *  
   * @param list
   *            a run-length encoded list.
   * @return a decoded list.
   */
  public static List<Byte> decode(List<Byte> list) {
	List<Byte> decoded = new ArrayList<>();
	Iterator<Byte> active = list.iterator();
	byte b;
	while(active.hasNext()){
	    b = active.next();
	    if(b < 0){
	        // A negative marker m stands for -m + 2 copies of the next byte, e.g. -3 then 7 yields
	        // five 7s.
	        decoded.addAll(Collections.nCopies((-b + 2) , active.next()));
        }else{
	        decoded.add(b);
        }
    }
    return decoded;
  }
}
