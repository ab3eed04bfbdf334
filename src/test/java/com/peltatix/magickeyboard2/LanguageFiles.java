package com.peltatix.magickeyboard2;

import com.peltatix.dictionary.BitUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Writes a small language pack: <locale>1.dic (sorted words, each with its flags) and, from the
 * lists of word-id records given, <locale>2.dic, <locale>3.dic, ... (records of 2, 3, ... ids).
 */
public final class LanguageFiles {

	public static void write(File dir, String locale, String[] words, int[][] pairs) throws IOException {
		write(dir, locale, words, new int[words.length], pairs);
	}

	public static void write(File dir, String locale, String[] words, int[] flags, int[][]... ngrams) throws IOException {
		String[] sorted = words.clone();
		Arrays.sort(sorted);
		if (!Arrays.equals(sorted, words)) throw new IllegalArgumentException("words must be sorted");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[10]);
		out.write(words.length & 0xff);
		out.write(words.length >> 8);
		for (int w = 0; w < words.length; w++) {
			for (byte b : words[w].getBytes(StandardCharsets.UTF_8)) {
				out.write(BitUtil.swapNibbles(b & 0xff));
			}
			out.write(0);
			out.write(100);
			out.write(flags[w]);
		}
		writeFile(new File(dir, locale + "1.dic"), out.toByteArray());
		for (int n = 2; n < ngrams.length + 2; n++) {
			int[][] records = ngrams[n - 2].clone();
			// sorted by their joined text, as the prefix search needs
			Arrays.sort(records, (a, b) -> join(words, a).compareTo(join(words, b)));
			out.reset();
			out.write(new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0, 0});
			for (int[] record : records) {
				out.write(200);
				for (int id : record) {
					out.write(id >> 8);
					out.write(id & 0xff);
				}
			}
			writeFile(new File(dir, locale + n + ".dic"), out.toByteArray());
		}
	}

	private static String join(String[] words, int[] ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids) sb.append(sb.length() > 0 ? " " : "").append(words[id]);
		return sb.toString();
	}

	private static void writeFile(File file, byte[] bytes) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(bytes);
		}
	}
}
