/*
 * Owns the SQLite file user.db at schema version 1 and creates its four tables the first time the
 * file is opened. DAOs share one instance from getInstance and open and close the database around
 * each operation. The overridden getWritableDatabase pairs every DAO close with an extra
 * reference, so one caller's close does not shut the connection under another.
 */
package com.syvenia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

    private static final String DBNAME = "user.db";  
    /**
     * Created lazily by getInstance and then kept for the life of the process.
     */
    private static DBOpenHelper sInstance;
    public DBOpenHelper(Context context) {  
        // A null CursorFactory gives the default cursors. onUpgrade runs only when this version
        // number is higher than the number stored in the file.
        super(context, DBNAME, null, 1);  
    }  
  
   
    @Override  
    public void onCreate(SQLiteDatabase db) {  
        db.execSQL("CREATE TABLE IF NOT EXISTS userInfo (userId text primary key not null,userIdSecond text, displayName text, "
        		+ "pushNotificationId text, deviceId text, userAccountStatus text, password text, headImage text, gender integer)");
        db.execSQL("CREATE TABLE IF NOT EXISTS friend (friendUserId text primary key not null,"
        		+ "friendUserType integer,friendDisplayName text,headImage text,gender integer,age integer) ");
        db.execSQL("CREATE TABLE IF NOT EXISTS chatmessage(msgID text primary key not null,friendUserID text,msgInOrOut integer,type integer,"
   			 +"status integer,textContent text,largeImage text,largeImageFileName text,largeImageUrl text,smallImage text,smallImageFileName text,smallImageUrl text,voiceFileName text,voiceUrl text)");
        db.execSQL("CREATE TABLE IF NOT EXISTS messageSession (sessionId text primary key not null, friendUserId text, "
        		+ "friendDisplayName text, latestMsgBody text)");
    }  
  
    /**
     * The body is empty, so raising the version alone leaves existing tables and their columns as
     * they are.
     */
    @Override  
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {  
  
    }
    /**
     * Each DAO closes the database after its call; the reference taken here keeps it open for
     * the DAOs of other threads until they have closed theirs too.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // The method is synchronized, so opening the database and adding the reference happen as
        // one step with respect to other callers.
        SQLiteDatabase db = super.getWritableDatabase();
        db.acquireReference();
        return db;
    }

    public static synchronized DBOpenHelper getInstance(Context context) {
        
        if (sInstance == null) {
            // Only the first caller's Context is kept; later calls ignore their argument.
            sInstance = new DBOpenHelper(context);
        }
        return sInstance;
    }
    
    
}
