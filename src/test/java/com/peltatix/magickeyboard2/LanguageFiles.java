package com.peltatix.magickeyboard2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Writes a small language pack: <locale>1.dic (sorted words) and <locale>2.dic (word-id pairs). */
public final class LanguageFiles {

	public static void write(File dir, String locale, String[] words, int[][] pairs) throws IOException {
		String[] sorted = words.clone();
		Arrays.sort(sorted);
		if (!Arrays.equals(sorted, words)) throw new IllegalArgumentException("words must be sorted");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[10]);
		out.write(words.length & 0xff);
		out.write(words.length >> 8);
		for (String word : words) {
			for (byte b : word.getBytes(StandardCharsets.UTF_8)) {
				out.write(((b & 0x0f) << 4) | ((b & 0xf0) >> 4));
			}
			out.write(0);
			out.write(100);
			out.write(0);
		}
		writeFile(new File(dir, locale + "1.dic"), out.toByteArray());
		out.reset();
		out.write(new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		for (int[] pair : pairs) {
			out.write(200);
			for (int id : pair) {
				out.write(id >> 8);
				out.write(id & 0xff);
			}
		}
		writeFile(new File(dir, locale + "2.dic"), out.toByteArray());
	}

	private static void writeFile(File file, byte[] bytes) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(bytes);
		}
	}
}
