package com.brimetia.librarycomponent;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a database that ships with the app as assets/databases/&lt;name&gt;.zip, whose first entry
 * is the SQLite file.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
	private final Context context;
	private final String name;

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
		this.context = context;
		this.name = name;
	}

	/**
	 * Installs the shipped database when none is installed or the installed one is older than
	 * version.
	 */
	public void initDatabase(int version)
	{
		// onCreate and onUpgrade are left empty, so the schema and the data come only from the
		// shipped file.
		File file = context.getDatabasePath(name);
		if (file.exists())
		{
			// Opened read-only just to read its user version, and closed before the file is
			// replaced.
			SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			int installed = db.getVersion();
			db.close();
			if (installed >= version)
			{
				return;
			}
		}
		try
		{
			// On a fresh install the databases folder may not exist yet, and FileOutputStream
			// would fail without it.
			file.getParentFile().mkdirs();
			InputStream in = StreamUtils.openFirstZipEntry(context.getAssets().open("databases/" + name + ".zip"));
			StreamUtils.copyStream(in, new FileOutputStream(file));
		}
		catch (IOException e)
		{
			// A failed install is only logged, and the caller carries on.
			Log.e(DatabaseHelper.class.getSimpleName(), "cannot install database " + name, e);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}
