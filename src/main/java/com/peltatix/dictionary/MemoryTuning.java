/*
 * Rounds a memory size down to one of six tier sizes and looks up per-tier tables whose inner keys
 * are words per entry. getMemoryTier and getLimit both round first, so their lookups use one of
 * the six keys the tables hold. memoryIndex turns a tier size into 0 to 5, limitsByMemory and
 * capsByMemory map a tier size to its table, and memoryTiers lists the runtime heap limit followed
 * by the tier sizes.
 */
package com.peltatix.dictionary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemoryTuning {
	
	/**
	 * Gives each size that roundMemoryTier can return its index 0 to 5; getMemoryTier unboxes the
	 * result, so a rounded size missing here would throw.
	 */
	@SuppressWarnings("serial")
	public static final HashMap<Long, Integer> memoryIndex = new HashMap<Long, Integer>() {{
	  put((long) 16000000, 0);
		
		put((long) 24000000, 1);
		
		put((long) 32000000, 2);
		
		put((long) 48000000, 3);
		
		put((long) 64000000, 4);
		
		put((long) 128000000, 5);
	}};
	
	public static final List<Long> memoryTiers;

	static {
		// Index 0 is the heap limit Runtime reports when the class loads, so the six tier sizes
		// sit at indices 1 to 6, one above their memoryIndex values.
		memoryTiers = new ArrayList<Long>();
		memoryTiers.add(Runtime.getRuntime().maxMemory());
		memoryTiers.add((long) 16000000);
		memoryTiers.add((long) 24000000);
		memoryTiers.add((long) 32000000);
		memoryTiers.add((long) 48000000);
		memoryTiers.add((long) 64000000);
		memoryTiers.add((long) 128000000);		
	}
	
	/**
	 * Inner keys are words per entry; only 2, 3 and 4 are present in these tables.
	 */
	@SuppressWarnings("serial")
	public static final HashMap<Integer, Integer> limitsTier0 = new HashMap<Integer, Integer>() {{
		put(2, 500000);
		
		put(3, 500000);
		
		put(4, 0);
	}};

	@SuppressWarnings("serial")
	public static final HashMap<Integer, Integer> limitsTier1 = new HashMap<Integer, Integer>() {{
		put(2, 750000);
		
		put(3, 750000);
		
		put(4, 0);
	}};

	@SuppressWarnings("serial")
	public static final HashMap<Integer, Integer> limitsTier2 = new HashMap<Integer, Integer>() {{
		put(2, 1000000);
		
		put(3, 1000000);
		
		put(4, 100000);
	}};
	
	@SuppressWarnings("serial")
	public static final HashMap<Integer, Integer> limitsTier3 = new HashMap<Integer, Integer>() {{
		put(2, 1500000);
		
		put(3, 1500000);
		
		put(4, 250000);
	}};

	@SuppressWarnings("serial")
	public static final HashMap<Integer, Integer> limitsTier4 = new HashMap<Integer, Integer>() {{
		put(2, 1500000);
		
		put(3, 1500000);
		
		put(4, 1000000);
	}};

	@SuppressWarnings("serial")
	public static final HashMap<Integer, Integer> limitsTier5 = new HashMap<Integer, Integer>() {{
		put(2, 3000000);
		
		put(3, 3500000);
		
		put(4, 3500000);
	}};
	
	/**
	 * Keys must stay equal to the sizes roundMemoryTier returns, or a lookup with a rounded size
	 * gets null.
	 */
	@SuppressWarnings("serial")
	public static final HashMap<Long, Map<Integer, Integer>> limitsByMemory = new HashMap<Long, Map<Integer, Integer>>() {{
		put(16000000L, limitsTier0);
		
		put(24000000L, limitsTier1);
		
		put(32000000L, limitsTier2);

		put(48000000L, limitsTier3);

		put(64000000L, limitsTier4);

		put(128000000L, limitsTier5);		
	}};
	
	/**
	 * In each caps tier all three words-per-entry keys share one value, so for keys 2, 3 and 4
	 * getLimit depends only on the tier.
	 */
	private static final HashMap<Integer, Integer> capsTier0 = new HashMap<Integer, Integer>() {{
		put(2, 1000);
		
		put(3, 1000);
		
		put(4, 1000);
	}};

	private static final HashMap<Integer, Integer> capsTier1 = new HashMap<Integer, Integer>() {{
		put(2, 2500);
		
		put(3, 2500);
		
		put(4, 2500);
	}};

	private static final HashMap<Integer, Integer> capsTier2 = new HashMap<Integer, Integer>() {{
		put(2, 5000);
		
		put(3, 5000);
		
		put(4, 5000);
	}};

	private static final HashMap<Integer, Integer> capsTier3 = new HashMap<Integer, Integer>() {{
		put(2, 10000);
		
		put(3, 10000);
		
		put(4, 10000);
	}};

	private static final HashMap<Integer, Integer> capsTier4 = new HashMap<Integer, Integer>() {{
		put(2, 20000);
		
		put(3, 20000);
		
		put(4, 20000);
	}};

	private static final HashMap<Integer, Integer> capsTier5 = new HashMap<Integer, Integer>() {{
		put(2, 40000);
		
		put(3, 40000);
		
		put(4, 40000);
	}};
	
	@SuppressWarnings("serial")
	private static final HashMap<Long, Map<Integer, Integer>> capsByMemory = new HashMap<Long, Map<Integer, Integer>>() {{
		put(16000000L, capsTier0);
		
		put(24000000L, capsTier1);
		
		put(32000000L, capsTier2);

		put(48000000L, capsTier3);

		put(64000000L, capsTier4);

		put(128000000L, capsTier5);		
	}};
	
	/**
	 * Reads capsByMemory, not limitsByMemory. A wordsPerEntry other than 2, 3 or 4 returns null,
	 * which throws when unboxed to int.
	 */
	public static int getLimit(long memorySize, int wordsPerEntry) {
		memorySize = roundMemoryTier(memorySize);

		// Example: getLimit(50000000, 3) rounds to 48000000, picks capsTier3 and returns 10000.
		return capsByMemory.get(memorySize).get(wordsPerEntry);
	}
	
	/**
	 * Rounds down to the nearest listed memory tier, at least 16000000.
	 */
	private static long roundMemoryTier(long memorySize) {
		// Bounds are inclusive: exactly 64000000 stays 64000000, 127999999 becomes 64000000,
		// anything from 128000000 up becomes 128000000, and zero or negative sizes fall through to
		// 16000000.
		if (memorySize < 128000000) {
			return memorySize >= 64000000 ? 64000000 : 
				memorySize >= 48000000 ? 48000000 : 
					memorySize >= 32000000 ? 32000000 : 
						memorySize >= 24000000 ? 24000000 : 16000000;
		}
		else {
			return 128000000;
		}
	}
	
	/**
	 * @return index 0 - 5
	 */
	public static int getMemoryTier(long memorySize) {
		memorySize = roundMemoryTier(memorySize);
		// Example: 50000000 rounds to 48000000, which memoryIndex maps to 3.
		return memoryIndex.get(memorySize);
	}
}
