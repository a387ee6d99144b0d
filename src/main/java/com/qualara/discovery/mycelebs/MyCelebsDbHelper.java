package com.qualara.discovery.mycelebs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Helper functions for manipulating the saved Celebs database
 */
public class MyCelebsDbHelper {
	/**
	 * Container class defining a set of columns in the database
	 */
	public static class MyCelebsColumns {
		/** Table column for this celeb's primary key */
		public static final String _ID = "_id";
		
		/** Table column for this celeb's canonical name */
		public static final String NAME = "name";
		
		/** Table column for this celeb's search string */
		public static final String QUERY = "query";
		
		/** Default sort order for queries on this table */
		public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
	}
	
	/**
	 * Actual database query helper class
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Bumping DATABASE_VERSION triggers onUpgrade, which drops the table and loses every saved
		 * celeb.
		 */
		private static final String DATABASE_NAME = "mycelebs.db";
		private static final int DATABASE_VERSION = 1;
		public static final String TABLE_NAME = "mycelebs";
		
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + MyCelebsColumns._ID + " INTEGER PRIMARY KEY,"
					+ MyCelebsColumns.NAME + " varchar(120),"
					+ " " + MyCelebsColumns.QUERY + " TEXT"
					+ ");");
		}

		/**
		 * No migration is done: any version change drops the table and recreates it empty.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
			Log.v(getClass().getSimpleName(), "Upgrading " + TABLE_NAME + " database from version " + oldVersion + " to "
					+ currentVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}
	
	/**
	 * A celeb row; id stays at Long.MIN_VALUE until the row has been inserted or read from the
	 * database.
	 */
	public static class MyCeleb {
		private long id = Long.MIN_VALUE;
		private final String name, query;
		
		/**
		 * Column order must match the projection in loadCelebsFromDb: _id, name, query.
		 */
		MyCeleb(Cursor c) {
			id = c.getLong(0);
			name = c.getString(1);
			query = c.getString(2);
		}
		
		public MyCeleb(String name, String query) {
			this.name = name;
			this.query = query;
		}
		
		public ContentValues createValues() {
			ContentValues values = new ContentValues();
			values.put(MyCelebsColumns.NAME, name);
			values.put(MyCelebsColumns.QUERY, query);
			
			// The id is written only once one has been assigned, so a new row lets SQLite pick its
			// own primary key.
			if (id > Long.MIN_VALUE)
				values.put(MyCelebsColumns._ID, id);
			return values;
		}
		
		/**
		 * Equality looks only at name, so two celebs with different ids or queries but the same
		 * name are equal; hashCode is not overridden to match.
		 */
		@Override
		public boolean equals(Object o) {
			boolean eq = false;
			if (o == this)
				eq = true;
			else if (o instanceof MyCeleb) {
				MyCeleb c = (MyCeleb) o;
				eq = name.equals(c.name);
			}
			
			return eq;
		}
		
		public String getName() {
			return name;
		}
		
		public String getQuery() {
			return query;
		}
		
		void setId(long id) {
			this.id = id;
		}
		
		@Override
		public String toString() {
			return name + ":" + query;
		}
	}
	
	private final DatabaseHelper helper;
	
	public MyCelebsDbHelper(Context ctx) {
		helper = new DatabaseHelper(ctx);
	}
	
	/**
	 * Only an unsaved celeb is inserted; calling this again on the same object does nothing, so a
	 * celeb cannot be stored twice through one instance.
	 */
	public void insert(MyCeleb celeb) {
		if (celeb.id == Long.MIN_VALUE) {
			SQLiteDatabase db = null;
			try {
				db = helper.getWritableDatabase();
				long rowId = db.insert(DatabaseHelper.TABLE_NAME, null, celeb.createValues());
				// SQLiteDatabase.insert returns -1 on failure instead of throwing, so the failure
				// is raised here.
				if (rowId < 0)
					throw new SQLException("Failed to insert row into " + celeb.getName());
				celeb.setId(rowId);
			} finally {
				if (db != null)
					db.close();
			}
		}
	}
	
	/**
	 * Load all the celebs saved into the database
	 * 
	 * @return Collection<MyCeleb> the saved celebs
	 */
	public Collection<MyCeleb> loadCelebsFromDb() {
		ArrayList<MyCeleb> celebs = new ArrayList<MyCeleb>(10);
		Cursor c = null;
		SQLiteDatabase db = null;
		
		try {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
	    	qb.setTables(DatabaseHelper.TABLE_NAME);
	    	db = helper.getReadableDatabase();
	    	c = qb.query(db, new String[] {
	    			MyCelebsColumns._ID, MyCelebsColumns.NAME,
	    			MyCelebsColumns.QUERY
	    		}, null, null, null, null, MyCelebsColumns.DEFAULT_SORT_ORDER);
	    	if (c != null && c.moveToFirst()) {
	    		do {
	    			MyCeleb celeb = new MyCeleb(c);
	    			celebs.add(celeb);
	    		} while (c.moveToNext());
	    	}
		} finally {
			if (c != null)
				c.close();
			
			if (db != null)
				db.close();
		}
		
		return celebs;
	}
	
	/**
	 * Remove a celeb from the DB
	 * 
	 * @param celeb the celeb to remove
	 * @return boolean true if a celeb was deleted from the database, false if none was removed
	 */
	public boolean remove(MyCeleb celeb) {
		boolean removed = false;
		// A celeb that was never saved has no row, so false is returned without touching the
		// database.
		if (celeb.id > Long.MIN_VALUE) {
			SQLiteDatabase db = null;
			int count;
			try {
				db = helper.getWritableDatabase();
				// Deletes by primary key only, so at most one row goes.
				count = db.delete(DatabaseHelper.TABLE_NAME, MyCelebsColumns._ID + " == ? ", new String[] { celeb.id + "" });
			} finally {
				if (db != null)
					db.close();
			}
			
			if (count > 0)
				removed = true;
		}
		return removed;
	}
}
