/*
 * Reads the asset emoji.txt as a UTF-8 properties table and returns the value for a key. A read
 * failure leaves the table empty, so every lookup then returns null.
 */
package com.peltatix.magickeyboard2;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class ResourceLookup {
	Properties emojis= new Properties();

    public ResourceLookup(Resources res) {
    	try {
            InputStream inputStream = res.getAssets().open("emoji.txt");
            try {
                InputStreamReader inputreader = new InputStreamReader(inputStream, "UTF-8");
                emojis.load(inputreader);
            } finally {
                inputStream.close();
            }
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }

	public String lookup(String key) {
		return emojis.getProperty(key);
	}

}
