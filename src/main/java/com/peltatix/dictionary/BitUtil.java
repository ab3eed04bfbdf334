package com.peltatix.dictionary;

public class BitUtil {
	
	/**
	 * Swaps the two nibbles of the lowest byte and keeps the higher bits, so -1 stays -1.
	 */
	public static final int swapNibbles(int i) {
   // Example: 0x3A becomes 0xA3; applying it twice restores the byte.
   return (i & ~0xff) | ((i << 4) & 0x000000f0) | ((i & 0x000000f0) >> 4);
	} 
}
