/*
 * Stores the converter's file lists and format lists in one SQLite database, reached through a
 * single shared helper. Four tables share one 18-column layout: a main list plus uploading,
 * processing and downloading lists. Every write copies a ConversionFile's getters into fixed
 * columns, and every load reverses that mapping through the matching setters, so a column's name
 * often differs from what it holds. Two further tables hold label/value pairs for two separate
 * sets of supported formats, and each save replaces the whole set. Every list and format method is
 * synchronized on the one instance, so those calls never interleave, and the processing loader
 * also hands its result to AppSession.
 */
package com.cyvetix.audioconverter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Gives access to the database through one instance. Callers must go through getInstance because
 * the constructor is private.
 */
public class FileDatabase extends SQLiteOpenHelper {
	/**
	 * Set on the first getInstance call and reused afterwards. Every later call returns this
	 * object, whatever context it passes.
	 */
	private static FileDatabase instance = null;
	/**
	 * Holds the application context that getInstance passes in. loadProcessingFiles uses it to
	 * reach AppSession.
	 */
	private Context context;

	/**
	 * Opens the database file "db.files" at schema version 1 with the default cursor factory.
	 * Android opens the file lazily, on the first getWritableDatabase call, and not here.
	 */
	private FileDatabase(Context context) {
		super(context, "db.files", null, 1);
		this.context = context;
	}

	/**
	 * Uses the application context, so the helper never holds on to an Activity or Service that
	 * passed itself in. Only the first caller's context is used.
	 */
	public static FileDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new FileDatabase(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * SQLiteOpenHelper runs this only when the database file does not exist yet. Changes to these
	 * statements therefore reach only fresh installs unless the version number in the constructor
	 * is raised.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The main list. The 17 data columns, with the time columns defaulting to 0, are the set
		// written by every insert and update in this class. _id is left to autoincrement.
		db.execSQL("create table table_files (_id integer primary key autoincrement, "
				+ "file_name text, " +
				"file_size text, " +
				"file_date text, " +
				"mime_type text, " +
				"document_id text, " +
				"file_path text, " +
				"file_input_extension text, " +
				"input_format text, " +
				"output_format text, " +
				"job_id text, " +
				"file_status integer, " +
				"conversion_status text, " +
				"file_url text, " +
				"file_date_in_millis integer default 0, " +
				"upload_started_at integer default 0, " +
				"conversion_started_at integer default 0, " +
				"download_started_at integer default 0)");

		// Same layout as table_files, so the same getter-to-column mapping and the same
		// row-reading code work for the uploading list.
		db.execSQL("create table table_files_uploading (_id integer primary key autoincrement, "
				+ "file_name text, " +
				"file_size text, " +
				"file_date text, " +
				"mime_type text, " +
				"document_id text, " +
				"file_path text, " +
				"file_input_extension text, " +
				"input_format text, " +
				"output_format text, " +
				"job_id text, " +
				"file_status integer, " +
				"conversion_status text, " +
				"file_url text, " +
				"file_date_in_millis integer default 0, " +
				"upload_started_at integer default 0, " +
				"conversion_started_at integer default 0, " +
				"download_started_at integer default 0)");

		// Same layout again, for the downloading list. Its rows are matched by job_id when
		// deleted.
		db.execSQL("create table table_files_downloading (_id integer primary key autoincrement, "
				+ "file_name text, " +
				"file_size text, " +
				"file_date text, " +
				"mime_type text, " +
				"document_id text, " +
				"file_path text, " +
				"file_input_extension text, " +
				"input_format text, " +
				"output_format text, " +
				"job_id text, " +
				"file_status integer, " +
				"conversion_status text, " +
				"file_url text, " +
				"file_date_in_millis integer default 0, " +
				"upload_started_at integer default 0, " +
				"conversion_started_at integer default 0, " +
				"download_started_at integer default 0)");

		// Same layout again, for the processing list. Rows are matched by job_id when deleted.
		db.execSQL("create table table_files_processing (_id integer primary key autoincrement, "
				+ "file_name text, " +
				"file_size text, " +
				"file_date text, " +
				"mime_type text, " +
				"document_id text, " +
				"file_path text, " +
				"file_input_extension text, " +
				"input_format text, " +
				"output_format text, " +
				"job_id text, " +
				"file_status integer, " +
				"conversion_status text, " +
				"file_url text, " +
				"file_date_in_millis integer default 0, " +
				"upload_started_at integer default 0, " +
				"conversion_started_at integer default 0, " +
				"download_started_at integer default 0)");
		// Holds label/value pairs. The label goes into input_format and the value into
		// output_format, as saveSupportedFormats and loadSupportedFormats do.
		db.execSQL("create table table_supported_formats (_id integer primary key autoincrement, "
				+ "input_format text, " + "output_format text)");
		// A second, independent set of label/value pairs with the same two-column shape. It is
		// filled and read only by the "Second" methods.
		db.execSQL("create table table_second_supported_formats (_id integer primary key autoincrement, "
				+ "input_format text, " + "output_format text)");
	}

	/**
	 * Android calls this only when the version passed to the constructor is higher than the stored
	 * one. While it stays at 1, existing databases keep the schema they were created with.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// START, FILE LIST
	public synchronized boolean isFilesEmpty() {
		// A count(*) query always returns exactly one row, so moveToFirst succeeds and column 0
		// holds the count, even on an empty table.
		Cursor cursor = getWritableDatabase().rawQuery("SELECT count(*) FROM table_files", null);
		cursor.moveToFirst();
		// For example, with three saved files the count is 3, so this returns false. Only a count
		// of 0 returns true. The cursor is closed on both paths.
		if (cursor.getInt(0) == 0) {
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}

	/**
	 * Replaces the whole main list. A null or empty list returns early and leaves the existing
	 * rows in place, so this cannot be used to clear the table.
	 */
	public synchronized void saveFiles(ArrayList<ConversionFile> items) {
		if (items != null && items.size() != 0) {
			// Everything is removed before the new rows go in, so each call leaves exactly the
			// given items, in list order. The autoincrement _id keeps rising, so rows get new ids
			// on every save.
			getWritableDatabase().delete("table_files", null, null);
			for (int i = 0; i < items.size(); i++) {
				ContentValues values = new ContentValues();
				// The column names do not describe the values they hold. conversion_status takes
				// the upload URL, file_url the output name, upload_started_at the start time,
				// conversion_started_at the end time, download_started_at the duration,
				// input_format the MIME type, output_format the output path, file_input_extension
				// the subtitle, document_id the result URL and mime_type the title. Every reader
				// in this class undoes the same mapping, so changing one column here means
				// changing all the writers and readers together.
				values.put("file_name", items.get(i).getFileName());
				values.put("file_size", items.get(i).getFileSize());
				values.put("file_status", items.get(i).getStatus());
				values.put("file_date", items.get(i).getDate());
				values.put("job_id", items.get(i).getKey());
				values.put("file_path", items.get(i).getSourceUri());
				values.put("file_url", items.get(i).getOutputName());
				values.put("conversion_status", items.get(i).getUploadUrl());
				values.put("file_date_in_millis", items.get(i).getCreated());
				values.put("upload_started_at", items.get(i).getStartTime());
				values.put("conversion_started_at", items.get(i).getEndTime());
				values.put("download_started_at", items.get(i).getDuration());
				values.put("input_format", items.get(i).getMimeType());
				values.put("output_format", items.get(i).getOutputPath());
				values.put("file_input_extension", items.get(i).getSubtitle());
				values.put("document_id", items.get(i).getResultUrl());
				values.put("mime_type", items.get(i).getTitle());
				getWritableDatabase().insert("table_files", null, values);
			}
		}
	}

	/**
	 * Always returns a list, empty when the table has no rows, never null. Because the lock is
	 * re-entrant, the nested isFilesEmpty call runs on the same monitor without blocking.
	 */
	public synchronized ArrayList<ConversionFile> loadFiles() {
		ArrayList<ConversionFile> list = new ArrayList<ConversionFile>();
		if (!isFilesEmpty()) {
			// There is no ORDER BY, so the list follows whatever row order SQLite returns, not any
			// sort by date or name.
			Cursor cursor = getWritableDatabase().rawQuery("SELECT * FROM table_files", null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ConversionFile item = new ConversionFile();
				// Each setter reads back the column its getter was written to in saveFiles and the
				// insert methods. For example, setUploadUrl reads conversion_status and setTitle
				// reads mime_type.
				item.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
				item.setDate(cursor.getString(cursor.getColumnIndex("file_date")));
				item.setFileSize(cursor.getString(cursor.getColumnIndex("file_size")));
				item.setSourceUri(cursor.getString(cursor.getColumnIndex("file_path")));
				item.setStatus(cursor.getInt(cursor.getColumnIndex("file_status")));
				item.setKey(cursor.getString(cursor.getColumnIndex("job_id")));
				item.setOutputName(cursor.getString(cursor.getColumnIndex("file_url")));
				item.setUploadUrl(cursor.getString(cursor.getColumnIndex("conversion_status")));
				// The four time values are read as longs, matching the integer columns that
				// default to 0 when a row was inserted without them.
				item.setCreated(cursor.getLong(cursor.getColumnIndex("file_date_in_millis")));
				item.setStartTime(cursor.getLong(cursor.getColumnIndex("upload_started_at")));
				item.setEndTime(cursor.getLong(cursor.getColumnIndex("conversion_started_at")));
				item.setDuration(cursor.getLong(cursor.getColumnIndex("download_started_at")));
				item.setMimeType(cursor.getString(cursor.getColumnIndex("input_format")));
				item.setOutputPath(cursor.getString(cursor.getColumnIndex("output_format")));
				item.setSubtitle(cursor.getString(cursor.getColumnIndex("file_input_extension")));
				item.setResultUrl(cursor.getString(cursor.getColumnIndex("document_id")));
				item.setTitle(cursor.getString(cursor.getColumnIndex("mime_type")));
				list.add(item);
				cursor.moveToNext();
			}
			cursor.close();

		}
		return list;
	}

	/**
	 * Does nothing when data is null. Otherwise it rewrites every column of each row whose job_id
	 * equals data.getKey(), including job_id itself with the same value.
	 */
	public synchronized void updateFileByJobId(ConversionFile data) {
		if (data != null) {
			ContentValues values = new ContentValues();
			values.put("file_name", data.getFileName());
			values.put("file_size", data.getFileSize());
			values.put("file_status", data.getStatus());
			values.put("file_date", data.getDate());
			values.put("job_id", data.getKey());
			values.put("file_path", data.getSourceUri());
			values.put("conversion_status", data.getUploadUrl());
			values.put("file_url", data.getOutputName());
			values.put("file_date_in_millis", data.getCreated());
			values.put("upload_started_at", data.getStartTime());
			values.put("conversion_started_at", data.getEndTime());
			values.put("download_started_at", data.getDuration());
			values.put("input_format", data.getMimeType());
			values.put("output_format", data.getOutputPath());
			values.put("file_input_extension", data.getSubtitle());
			values.put("document_id", data.getResultUrl());
			values.put("mime_type", data.getTitle());
			// Matching is by key alone. If several rows share a key, all of them get the same
			// contents. If none matches, nothing is written and no row is inserted. For example,
			// rows from insertFileFromDisk all carry job_id " ", so an update with key " " would
			// overwrite every one of them.
			String[] args = new String[]{data.getKey()};
			getWritableDatabase().update("table_files", values, "job_id = ?", args);
		}
	}

	/**
	 * Locates rows by their stored file name instead of by key, so a file can be renamed. For
	 * example, with oldName "a.mp3" and data.getFileName() "b.mp3", the row stored as "a.mp3"
	 * afterwards holds "b.mp3" and all of data's other fields.
	 */
	public synchronized void updateFileByName(ConversionFile data, String oldName) {
		if (data != null) {
			ContentValues values = new ContentValues();
			values.put("file_name", data.getFileName());
			values.put("file_size", data.getFileSize());
			values.put("file_status", data.getStatus());
			values.put("file_date", data.getDate());
			values.put("job_id", data.getKey());
			values.put("file_path", data.getSourceUri());
			values.put("conversion_status", data.getUploadUrl());
			values.put("file_url", data.getOutputName());
			values.put("file_date_in_millis", data.getCreated());
			values.put("upload_started_at", data.getStartTime());
			values.put("conversion_started_at", data.getEndTime());
			values.put("download_started_at", data.getDuration());
			values.put("input_format", data.getMimeType());
			values.put("output_format", data.getOutputPath());
			values.put("file_input_extension", data.getSubtitle());
			values.put("document_id", data.getResultUrl());
			values.put("mime_type", data.getTitle());
			// The lookup uses oldName, not data's current name. Passing the new name here would
			// match nothing after a rename. Every row carrying oldName is updated.
			String[] args = new String[]{oldName};
			getWritableDatabase().update("table_files", values, "file_name = ?",
					args);
		}
	}

	/**
	 * Adds one row with no duplicate check. Inserting the same item twice gives two rows, which
	 * later name or job-id updates and deletes will both touch.
	 */
	public synchronized void insertFile(ConversionFile data) {
		if (data != null) {
			ContentValues values = new ContentValues();
			values.put("file_name", data.getFileName());
			values.put("file_size", data.getFileSize());
			values.put("file_status", data.getStatus());
			values.put("file_date", data.getDate());
			values.put("job_id", data.getKey());
			values.put("file_path", data.getSourceUri());
			values.put("conversion_status", data.getUploadUrl());
			values.put("file_url", data.getOutputName());
			values.put("file_date_in_millis", data.getCreated());
			values.put("upload_started_at", data.getStartTime());
			values.put("conversion_started_at", data.getEndTime());
			values.put("download_started_at", data.getDuration());
			values.put("input_format", data.getMimeType());
			values.put("output_format", data.getOutputPath());
			values.put("file_input_extension", data.getSubtitle());
			values.put("document_id", data.getResultUrl());
			values.put("mime_type", data.getTitle());
			getWritableDatabase().insert("table_files", null, values);
		}
	}

	/**
	 * Removes rows from the main list by name. A null item is ignored.
	 */
	public synchronized void deleteFileByName(ConversionFile item) {
		if (item != null) {
			ContentValues values = new ContentValues();
			values.put("file_name", item.getFileName());
			values.put("file_size", item.getFileSize());
			values.put("file_status", item.getStatus());
			values.put("file_date", item.getDate());
			values.put("job_id", item.getKey());
			values.put("file_path", item.getSourceUri());
			values.put("conversion_status", item.getUploadUrl());
			values.put("file_url", item.getOutputName());
			values.put("file_date_in_millis", item.getCreated());
			values.put("upload_started_at", item.getStartTime());
			values.put("conversion_started_at", item.getEndTime());
			values.put("download_started_at", item.getDuration());
			values.put("input_format", item.getMimeType());
			values.put("output_format", item.getOutputPath());
			values.put("file_input_extension", item.getSubtitle());
			values.put("document_id", item.getResultUrl());
			values.put("mime_type", item.getTitle());
			// Only the file name decides which rows go. Every row in table_files with that name is
			// removed, whatever its key or other columns hold.
			String[] args = new String[]{item.getFileName()};
			getWritableDatabase().delete("table_files", "file_name = ?", args);
		}
	}

	/**
	 * Removes rows from the main list by key. A null item is ignored.
	 */
	public synchronized void deleteFileByJobId(ConversionFile item) {
		if (item != null) {
			ContentValues values = new ContentValues();
			values.put("file_name", item.getFileName());
			values.put("file_size", item.getFileSize());
			values.put("file_status", item.getStatus());
			values.put("file_date", item.getDate());
			values.put("job_id", item.getKey());
			values.put("file_path", item.getSourceUri());
			values.put("conversion_status", item.getUploadUrl());
			values.put("file_url", item.getOutputName());
			values.put("file_date_in_millis", item.getCreated());
			values.put("upload_started_at", item.getStartTime());
			values.put("conversion_started_at", item.getEndTime());
			values.put("download_started_at", item.getDuration());
			values.put("input_format", item.getMimeType());
			values.put("output_format", item.getOutputPath());
			values.put("file_input_extension", item.getSubtitle());
			values.put("document_id", item.getResultUrl());
			values.put("mime_type", item.getTitle());
			// Only the key is bound, so every row whose job_id equals item.getKey() is deleted.
			// When the key is " ", that includes all rows added by insertFileFromDisk.
			String[] args = new String[]{item.getKey()};
			getWritableDatabase().delete("table_files", "job_id = ?", args);
		}
	}

	/**
	 * Builds a main-list row straight from a file on disk rather than from a ConversionFile. A
	 * null file is ignored.
	 */
	public synchronized void insertFileFromDisk(File file) {
		if (file != null) {
			String fileName = file.getName();
			// Names without a dot are skipped entirely, so "notes" adds nothing while "song.mp3"
			// is inserted.
			if (fileName.contains(".")) {
				ContentValues values = new ContentValues();
				values.put("file_name", file.getName());
				// A file that does not exist reports length 0 and lastModified 0, so such a row
				// gets a formatted size of zero and a formatted date for time 0.
				values.put("file_size", AudioFileUtils.formatFileSize(file.length()));
				// Both status columns get the integer 4. conversion_status is read back through
				// setUploadUrl as the string "4".
				values.put("file_status", 4);
				values.put("file_date", AudioFileUtils.formatDate(new Date(file.lastModified())));
				// job_id and file_url get a single space rather than being left null. When loaded,
				// the key and the output name are therefore " ".
				values.put("job_id", " ");
				values.put("file_path", file.getPath());
				values.put("conversion_status", 4);
				values.put("file_url", " ");
				values.put("file_date_in_millis", file.lastModified());
				values.put("upload_started_at", 0);
				values.put("conversion_started_at", 0);
				values.put("download_started_at", 0);
				values.put("input_format", "");
				// Stores the text after the last dot, read back as the output path. For example,
				// "song.final.mp3" gives "mp3", "track." gives an empty string and ".hidden" gives
				// "hidden".
				values.put("output_format", fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()));
				values.put("file_input_extension", "");
				values.put("document_id", "");
				values.put("mime_type", "");
				getWritableDatabase().insert("table_files", null, values);
			}
		}
	}

	// END, FILE LIST

	// START, UPLOADING LIST
	public synchronized ArrayList<ConversionFile> loadUploadingFiles() {
		ArrayList<ConversionFile> list = new ArrayList<>();
		// The guard counts this table's own rows, as the processing and downloading loaders do.
		if (DatabaseUtils.queryNumEntries(getWritableDatabase(), "table_files_uploading") > 0) {
			Cursor cursor = getWritableDatabase().rawQuery("SELECT * FROM table_files_uploading", null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ConversionFile item = new ConversionFile();
				item.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
				item.setDate(cursor.getString(cursor.getColumnIndex("file_date")));
				item.setFileSize(cursor.getString(cursor.getColumnIndex("file_size")));
				item.setSourceUri(cursor.getString(cursor.getColumnIndex("file_path")));
				item.setStatus(cursor.getInt(cursor.getColumnIndex("file_status")));
				item.setKey(cursor.getString(cursor.getColumnIndex("job_id")));
				item.setOutputName(cursor.getString(cursor.getColumnIndex("file_url")));
				item.setUploadUrl(cursor.getString(cursor.getColumnIndex("conversion_status")));
				item.setCreated(cursor.getLong(cursor.getColumnIndex("file_date_in_millis")));
				item.setStartTime(cursor.getLong(cursor.getColumnIndex("upload_started_at")));
				item.setEndTime(cursor.getLong(cursor.getColumnIndex("conversion_started_at")));
				item.setDuration(cursor.getLong(cursor.getColumnIndex("download_started_at")));
				item.setMimeType(cursor.getString(cursor.getColumnIndex("input_format")));
				item.setOutputPath(cursor.getString(cursor.getColumnIndex("output_format")));
				item.setSubtitle(cursor.getString(cursor.getColumnIndex("file_input_extension")));
				item.setResultUrl(cursor.getString(cursor.getColumnIndex("document_id")));
				item.setTitle(cursor.getString(cursor.getColumnIndex("mime_type")));
				list.add(item);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Deletes by key only. A null item is ignored, and every uploading row whose job_id equals
	 * item.getKey() is removed.
	 */
	public synchronized void deleteUploadingFile(ConversionFile item) {
		if (item != null) {
			ContentValues values = new ContentValues();
			values.put("file_name", item.getFileName());
			values.put("file_size", item.getFileSize());
			values.put("file_status", item.getStatus());
			values.put("file_date", item.getDate());
			values.put("job_id", item.getKey());
			values.put("file_path", item.getSourceUri());
			values.put("conversion_status", item.getUploadUrl());
			values.put("file_url", item.getOutputName());
			values.put("file_date_in_millis", item.getCreated());
			values.put("upload_started_at", item.getStartTime());
			values.put("conversion_started_at", item.getEndTime());
			values.put("download_started_at", item.getDuration());
			values.put("input_format", item.getMimeType());
			values.put("output_format", item.getOutputPath());
			values.put("file_input_extension", item.getSubtitle());
			values.put("document_id", item.getResultUrl());
			values.put("mime_type", item.getTitle());
			String[] args = new String[]{item.getKey()};
			getWritableDatabase().delete("table_files_uploading", "job_id = ?", args);
		}
	}

	/**
	 * Adds one row to the uploading list with the shared getter-to-column mapping. There is no
	 * duplicate check, so repeated inserts of one item give repeated rows.
	 */
	public synchronized void insertUploadingFile(ConversionFile item) {
		if (item != null) {
			ContentValues values = new ContentValues();
			values.put("file_name", item.getFileName());
			values.put("file_size", item.getFileSize());
			values.put("file_status", item.getStatus());
			values.put("file_date", item.getDate());
			values.put("job_id", item.getKey());
			values.put("file_path", item.getSourceUri());
			values.put("conversion_status", item.getUploadUrl());
			values.put("file_url", item.getOutputName());
			values.put("file_date_in_millis", item.getCreated());
			values.put("upload_started_at", item.getStartTime());
			values.put("conversion_started_at", item.getEndTime());
			values.put("download_started_at", item.getDuration());
			values.put("input_format", item.getMimeType());
			values.put("output_format", item.getOutputPath());
			values.put("file_input_extension", item.getSubtitle());
			values.put("document_id", item.getResultUrl());
			values.put("mime_type", item.getTitle());
			getWritableDatabase().insert("table_files_uploading", null, values);
		}
	}

	// END, UPLOADING LIST

	// START, PROCESSING LIST
	public synchronized ArrayList<ConversionFile> loadProcessingFiles() {
		ArrayList<ConversionFile> list = new ArrayList<>();
		// Like the other list loaders, this gate depends on its own table having rows.
		if (DatabaseUtils.queryNumEntries(getWritableDatabase(), "table_files_processing") > 0) {
			Cursor cursor = getWritableDatabase().rawQuery("SELECT * FROM table_files_processing", null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ConversionFile item = new ConversionFile();
				item.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
				item.setDate(cursor.getString(cursor.getColumnIndex("file_date")));
				item.setFileSize(cursor.getString(cursor.getColumnIndex("file_size")));
				item.setSourceUri(cursor.getString(cursor.getColumnIndex("file_path")));
				item.setStatus(cursor.getInt(cursor.getColumnIndex("file_status")));
				item.setKey(cursor.getString(cursor.getColumnIndex("job_id")));
				item.setOutputName(cursor.getString(cursor.getColumnIndex("file_url")));
				item.setUploadUrl(cursor.getString(cursor.getColumnIndex("conversion_status")));
				item.setCreated(cursor.getLong(cursor.getColumnIndex("file_date_in_millis")));
				item.setStartTime(cursor.getLong(cursor.getColumnIndex("upload_started_at")));
				item.setEndTime(cursor.getLong(cursor.getColumnIndex("conversion_started_at")));
				item.setDuration(cursor.getLong(cursor.getColumnIndex("download_started_at")));
				item.setMimeType(cursor.getString(cursor.getColumnIndex("input_format")));
				item.setOutputPath(cursor.getString(cursor.getColumnIndex("output_format")));
				item.setSubtitle(cursor.getString(cursor.getColumnIndex("file_input_extension")));
				item.setResultUrl(cursor.getString(cursor.getColumnIndex("document_id")));
				item.setTitle(cursor.getString(cursor.getColumnIndex("mime_type")));
				list.add(item);
				cursor.moveToNext();
			}
			cursor.close();
			// Runs only inside the non-empty branch. When the processing table is empty,
			// AppSession is not updated and keeps whatever completed list it was last given. The
			// list handed over is the same object this method returns.
			AppSession.getInstance(context).setCompletedFiles(list);
		}
		return list;
	}

	/**
	 * Adds one row to the processing list. Because the layout matches the other lists, the item's
	 * fields come back unchanged through loadProcessingFiles.
	 */
	public synchronized void insertProcessingFile(ConversionFile item) {
		if (item != null) {
			ContentValues values = new ContentValues();
			values.put("file_name", item.getFileName());
			values.put("file_size", item.getFileSize());
			values.put("file_status", item.getStatus());
			values.put("file_date", item.getDate());
			values.put("job_id", item.getKey());
			values.put("file_path", item.getSourceUri());
			values.put("conversion_status", item.getUploadUrl());
			values.put("file_url", item.getOutputName());
			values.put("file_date_in_millis", item.getCreated());
			values.put("upload_started_at", item.getStartTime());
			values.put("conversion_started_at", item.getEndTime());
			values.put("download_started_at", item.getDuration());
			values.put("input_format", item.getMimeType());
			values.put("output_format", item.getOutputPath());
			values.put("file_input_extension", item.getSubtitle());
			values.put("document_id", item.getResultUrl());
			values.put("mime_type", item.getTitle());
			getWritableDatabase().insert("table_files_processing", null, values);
		}
	}

	/**
	 * Deletes by key only. A null item is ignored, and every processing row whose job_id equals
	 * item.getKey() is removed.
	 */
	public synchronized void deleteProcessingFile(ConversionFile item) {
		if (item != null) {
			ContentValues values = new ContentValues();
			values.put("file_name", item.getFileName());
			values.put("file_size", item.getFileSize());
			values.put("file_status", item.getStatus());
			values.put("file_date", item.getDate());
			values.put("job_id", item.getKey());
			values.put("file_path", item.getSourceUri());
			values.put("conversion_status", item.getUploadUrl());
			values.put("file_url", item.getOutputName());
			values.put("file_date_in_millis", item.getCreated());
			values.put("upload_started_at", item.getStartTime());
			values.put("conversion_started_at", item.getEndTime());
			values.put("download_started_at", item.getDuration());
			values.put("input_format", item.getMimeType());
			values.put("output_format", item.getOutputPath());
			values.put("file_input_extension", item.getSubtitle());
			values.put("document_id", item.getResultUrl());
			values.put("mime_type", item.getTitle());
			String[] args = new String[]{item.getKey()};
			getWritableDatabase().delete("table_files_processing", "job_id = ?", args);
		}
	}

	// END, PROCESSING LIST

	// START, DOWNLOADING LIST
	public synchronized ArrayList<ConversionFile> loadDownloadingFiles() {
		ArrayList<ConversionFile> list = new ArrayList<>();
		// Guarded by table_files_downloading's own rows, like the uploading and processing
		// loaders.
		if (DatabaseUtils.queryNumEntries(getWritableDatabase(), "table_files_downloading") > 0) {
			Cursor cursor = getWritableDatabase().rawQuery("SELECT * FROM table_files_downloading", null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ConversionFile item = new ConversionFile();
				item.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
				item.setDate(cursor.getString(cursor.getColumnIndex("file_date")));
				item.setFileSize(cursor.getString(cursor.getColumnIndex("file_size")));
				item.setSourceUri(cursor.getString(cursor.getColumnIndex("file_path")));
				item.setStatus(cursor.getInt(cursor.getColumnIndex("file_status")));
				item.setKey(cursor.getString(cursor.getColumnIndex("job_id")));
				item.setOutputName(cursor.getString(cursor.getColumnIndex("file_url")));
				item.setUploadUrl(cursor.getString(cursor.getColumnIndex("conversion_status")));
				item.setCreated(cursor.getLong(cursor.getColumnIndex("file_date_in_millis")));
				item.setStartTime(cursor.getLong(cursor.getColumnIndex("upload_started_at")));
				item.setEndTime(cursor.getLong(cursor.getColumnIndex("conversion_started_at")));
				item.setDuration(cursor.getLong(cursor.getColumnIndex("download_started_at")));
				item.setMimeType(cursor.getString(cursor.getColumnIndex("input_format")));
				item.setOutputPath(cursor.getString(cursor.getColumnIndex("output_format")));
				item.setSubtitle(cursor.getString(cursor.getColumnIndex("file_input_extension")));
				item.setResultUrl(cursor.getString(cursor.getColumnIndex("document_id")));
				item.setTitle(cursor.getString(cursor.getColumnIndex("mime_type")));
				list.add(item);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Adds one row to the downloading list without checking whether the key is already present.
	 */
	public synchronized void insertDownloadingFile(ConversionFile item) {
		if (item != null) {
			ContentValues values = new ContentValues();
			values.put("file_name", item.getFileName());
			values.put("file_size", item.getFileSize());
			values.put("file_status", item.getStatus());
			values.put("file_date", item.getDate());
			values.put("job_id", item.getKey());
			values.put("file_path", item.getSourceUri());
			values.put("conversion_status", item.getUploadUrl());
			values.put("file_url", item.getOutputName());
			values.put("file_date_in_millis", item.getCreated());
			values.put("upload_started_at", item.getStartTime());
			values.put("conversion_started_at", item.getEndTime());
			values.put("download_started_at", item.getDuration());
			values.put("input_format", item.getMimeType());
			values.put("output_format", item.getOutputPath());
			values.put("file_input_extension", item.getSubtitle());
			values.put("document_id", item.getResultUrl());
			values.put("mime_type", item.getTitle());
			getWritableDatabase().insert("table_files_downloading", null, values);
		}
	}

	/**
	 * Deletes by key only. A null item is ignored, and all downloading rows with a job_id equal to
	 * item.getKey() are removed.
	 */
	public synchronized void deleteDownloadingFile(ConversionFile item) {
		if (item != null) {
			ContentValues values = new ContentValues();
			values.put("file_name", item.getFileName());
			values.put("file_size", item.getFileSize());
			values.put("file_status", item.getStatus());
			values.put("file_date", item.getDate());
			values.put("job_id", item.getKey());
			values.put("file_path", item.getSourceUri());
			values.put("conversion_status", item.getUploadUrl());
			values.put("file_url", item.getOutputName());
			values.put("file_date_in_millis", item.getCreated());
			values.put("upload_started_at", item.getStartTime());
			values.put("conversion_started_at", item.getEndTime());
			values.put("download_started_at", item.getDuration());
			values.put("input_format", item.getMimeType());
			values.put("output_format", item.getOutputPath());
			values.put("file_input_extension", item.getSubtitle());
			values.put("document_id", item.getResultUrl());
			values.put("mime_type", item.getTitle());
			String[] args = new String[]{item.getKey()};
			getWritableDatabase().delete("table_files_downloading", "job_id = ?", args);
		}
	}
	// END, DOWNLOAD LIST

	// START, SUPPORTED FORMATS
	public synchronized boolean isSupportedFormatsEmpty() {
		// count(*) always yields a single row, so reading column 0 after moveToFirst is valid even
		// when the table is empty.
		Cursor cursor = getWritableDatabase().rawQuery("SELECT count(*) FROM table_supported_formats", null);
		cursor.moveToFirst();
		if (cursor.getInt(0) == 0) {
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}

	/**
	 * Replaces the first format set. A null or empty list leaves the stored pairs untouched.
	 * Otherwise all old pairs are deleted and the given ones inserted in list order.
	 */
	public synchronized void saveSupportedFormats(ArrayList<LabelValue> items) {
		if (items != null && items.size() != 0) {
			getWritableDatabase().delete("table_supported_formats", null, null);
			for (int i = 0; i < items.size(); i++) {
				ContentValues values = new ContentValues();
				// The label goes into input_format and the value into output_format.
				// loadSupportedFormats reads them back in the same pairing.
				values.put("input_format", items.get(i).getLabel());
				values.put("output_format", items.get(i).getValue());
				getWritableDatabase().insert("table_supported_formats", null, values);
			}
		}
	}

	/**
	 * Returns the stored pairs as LabelValue objects, or an empty list when
	 * isSupportedFormatsEmpty reports no rows. There is no ORDER BY, so order follows SQLite's row
	 * order.
	 */
	public synchronized ArrayList<LabelValue> loadSupportedFormats() {
		ArrayList<LabelValue> list = new ArrayList<>();
		if (!isSupportedFormatsEmpty()) {
			Cursor cursor = getWritableDatabase().rawQuery("SELECT * FROM table_supported_formats", null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				LabelValue item = new LabelValue();
				item.setLabel(cursor.getString(cursor.getColumnIndex("input_format")));
				item.setValue(cursor.getString(cursor.getColumnIndex("output_format")));
				list.add(item);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Same count check as isSupportedFormatsEmpty, but against the second format table, so each
	 * set reports its own emptiness.
	 */
	public synchronized boolean isSecondSupportedFormatsEmpty() {
		Cursor cursor = getWritableDatabase().rawQuery("SELECT count(*) FROM table_second_supported_formats", null);
		cursor.moveToFirst();
		if (cursor.getInt(0) == 0) {
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}

	/**
	 * Replaces the second format set with the same rules as saveSupportedFormats. A null or empty
	 * list keeps the old rows, and the first set is never touched.
	 */
	public synchronized void saveSecondSupportedFormats(ArrayList<LabelValue> items) {
		if (items != null && items.size() != 0) {
			getWritableDatabase().delete("table_second_supported_formats", null, null);
			for (int i = 0; i < items.size(); i++) {
				ContentValues values = new ContentValues();
				values.put("input_format", items.get(i).getLabel());
				values.put("output_format", items.get(i).getValue());
				getWritableDatabase().insert("table_second_supported_formats", null, values);
			}
		}
	}

	/**
	 * Reads the second format set, using the same label-to-input_format and value-to-output_format
	 * pairing as saveSecondSupportedFormats. Returns an empty list when that table has no rows.
	 */
	public synchronized ArrayList<LabelValue> loadSecondSupportedFormats() {
		ArrayList<LabelValue> list = new ArrayList<>();
		if (!isSecondSupportedFormatsEmpty()) {
			Cursor cursor = getWritableDatabase().rawQuery("SELECT * FROM table_second_supported_formats", null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				LabelValue item = new LabelValue();
				item.setLabel(cursor.getString(cursor.getColumnIndex("input_format")));
				item.setValue(cursor.getString(cursor.getColumnIndex("output_format")));
				list.add(item);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return list;
	}
	// END, SUPPORTED FORMATS
}
