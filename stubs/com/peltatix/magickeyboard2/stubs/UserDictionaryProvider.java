// Stand-in for Android's user-dictionary content provider (UserDictionary.Words), which is the system's and absent under Robolectric.
package com.peltatix.magickeyboard2.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.UserDictionary;
import android.text.TextUtils;

public class UserDictionaryProvider extends ContentProvider {
    private static final String TABLE = "words";
    private static final int WORDS = 1;
    private static final int WORD_ID = 2;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(UserDictionary.AUTHORITY, "words", WORDS);
        MATCHER.addURI(UserDictionary.AUTHORITY, "words/#", WORD_ID);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "user_dict.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + UserDictionary.Words._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + UserDictionary.Words.WORD + " TEXT,"
                    + UserDictionary.Words.FREQUENCY + " INTEGER,"
                    + UserDictionary.Words.LOCALE + " TEXT,"
                    + UserDictionary.Words.APP_ID + " INTEGER,"
                    + UserDictionary.Words.SHORTCUT + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    // The row selection for uri combined with the caller's selection.
    private static String where(Uri uri, String selection) {
        switch (MATCHER.match(uri)) {
            case WORDS:
                return selection;
            case WORD_ID:
                String byId = UserDictionary.Words._ID + "=" + ContentUris.parseId(uri);
                return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // sortOrder passes through unchanged, so a null order gives SQLite's unspecified order;
        // Android's provider uses frequency DESC when none is given.
        Cursor c = helper.getReadableDatabase().query(TABLE, projection, where(uri, selection), selectionArgs,
                null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case WORDS:
                return UserDictionary.Words.CONTENT_TYPE;
            case WORD_ID:
                return UserDictionary.Words.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != WORDS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Values are stored as given: there is no default frequency and no check that a word is
        // present, and a failure returns null. Android's provider supplies frequency 1, rejects a
        // missing word and throws on failure.
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        if (id < 0) {
            return null;
        }
        Uri wordUri = ContentUris.withAppendedId(UserDictionary.Words.CONTENT_URI, id);
        notifyChange(wordUri);
        return wordUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(TABLE, where(uri, selection), selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(TABLE, values, where(uri, selection), selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }
}
