/*
 * Stores and reads users, media posts and places in one private SQLite database, and creates two
 * chat tables alongside them. One shared instance creates all five tables when it is built. Each
 * method that reads or writes rows opens its own database handle and closes it before returning.
 * Two in-memory maps are checked before media and user reads. Media entries are added by
 * addInterimMediaInfo and removed once written; user entries are cached by getUserInfo and dropped
 * by every user write helper. Media rows are upserted by media_id and user rows by uid, with a
 * query deciding between update and insert. Avatars and albums are stored as JSON text, and media
 * file paths as one comma-joined string.
 */
package com.melvonix.exchange.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos.UserInfo;
import com.melvonix.exchange.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImDao {
	
	private final String TAG = "ImDao";
	
	/**
	 * Database file opened through Context.openOrCreateDatabase in MODE_PRIVATE, so it lives in
	 * the app's own data directory.
	 */
	private final String DB_NAME = "MELVONIX.db";
	/**
	 * Column-name constants. ContentValues keys and query clauses match columns by these strings,
	 * so each value must equal the column name in the CREATE statements below.
	 */
	public static final String TABLE_USER = "users_table";
	public static final String TABLE_UID = "uid";
	public static final String TABLE_NICK = "nick";
	public static final String TABLE_SEX = "sex";
	public static final String TABLE_AGE = "age";
	public static final String TABLE_HOME = "home";
	public static final String TABLE_ADDRESS = "address";
	public static final String TABLE_LON = "lon";
	public static final String TABLE_LAT = "lat";
	public static final String TABLE_AVATARS = "avatars";
	public static final String TABLE_ALBUM = "album";
	public static final String TABLE_PRAISE = "praise";
	public static final String TABLE_TRAMPLE = "trample";
	public static final String TABLE_SIGN = "sign";
	public static final String TABLE_JOB = "job";
	
	public static final String TABLE_MEDIAS = "medias_table";
	public static final String TABLE_MEDIA_ID = "media_id";
	public static final String TABLE_DATE = "date";
    public static final String TABLE_CONTENT = "content";
    public static final String TABLE_TYPE = "type";
    
    public static final String TABLE_SESSION = "session_table";
    public static final String MY_UID = "my_uid";
    public static final String FRIEND_UID = "friend_uid";
    public static final String NO_READING = "no_reading";
    /**
     * Column of the media table that holds every file path of a post as one comma-joined string,
     * as built by buildMediaInfoValues.
     */
    public static final String PAHT = "path";
    public static final String IMAGE_ID = "image_id";
    
    public static final String TABLE_MESSAGE = "message_table";
    public static final String SEND_UID = "send_uid";
    public static final String RECEIVE_UID = "receive_uid";
    public static final String SESSION_ID = "session_id";
    /**
     * Names the same column as TABLE_CONTENT; both resolve to "content".
     */
    public static final String CONTENT = "content";
    public static final String IMG_WIDTH = "img_width";
    public static final String IMG_HEIGHT = "img_height";
    public static final String STATE = "state";
    public static final String SOURCE_PATH = "source_path";
    public static final String VOICE_TIME = "voice_time";
    
    public static final String TABLE_PLACE = "place_table";
    public static final String REGION = "region";
    public static final String STREET_NUMBER = "sn";
    public static final String COUNTRY_CODE = "cn";
    public static final String STREET = "street";
    public static final String CITY = "city";
    public static final String CITY_CODE = "city_code";
    public static final String COUNTRY = "country";
    public static final String RADIUS = "radius";
    public static final String STEP_LENGTH = "step_length";
    
    public static final String INSTANT = "instant";
    public static final String APPRAISE = "appraise";
    public static final String COMMENT_COUNT = "comment_count";
    public static final String LIKE_COUNT = "like_count";
    
    /**
     * uid is not declared unique. addUserInfo keeps one row per uid by checking
     * isExistedInUserInfoDB before it inserts.
     */
    public static final String TABLE_CREATE_USER = "CREATE TABLE IF NOT EXISTS "+TABLE_USER
    		+ "(_id Integer PRIMARY KEY, uid VARCHAR, nick VARCHAR, sex TINYINT, age TINYINT, home VARCHAR, address VARCHAR, lon INTEGER, lat INTEGER, avatars TEXT, album TEXT, praise INTEGER, trample INTEGER, sign VARCHAR, job VARCHAR);";
    
    /**
     * Rows here are deleted by deletLocation, which compares the date column against a cutoff.
     */
    private final String TABLE_CREATE_PLACE = "CREATE TABLE IF NOT EXISTS "+TABLE_PLACE
    		+"(_id INTEGER DEFAULT '1' NOT NULL PRIMARY KEY AUTOINCREMENT, address VARCHAR, lon INTEGER, lat INTEGER, date SMALLDATETIME, region VARCHAR, sn VARCHAR, cn VARCHAR, street VARCHAR, city VARCHAR, city_code VARCHAR, country VARCHAR, radius INTEGER, step_length INTEGER, type VARCHAR);";
    
    /**
     * instant and appraise have no declared type. The booleans written into them are read back as
     * integers and compared with 1.
     */
    public static final String TABLE_CREATE_IMG = "CREATE TABLE IF NOT EXISTS "+TABLE_MEDIAS
    		+ "(_id Integer PRIMARY KEY, media_id VARCHAR, uid VARCHAR, date SMALLDATETIME, content VARCHAR, path VARCHAR, type INTEGER, instant NULL, appraise NULL, comment_count INTEGER, like_count INTEGER, lon REAL, lat REAL, img_width VARCHAR, img_height VARCHAR, sex INTEGER, address VARCHAR);";
    
    /**
     * Session and message tables are only created here; their column constants name the fields
     * they hold.
     */
    public static final String TABLE_CREATE_SESSION = "CREATE TABLE IF NOT EXISTS "+TABLE_SESSION
    		+ "(_id INTEGER DEFAULT '1' NOT NULL PRIMARY KEY AUTOINCREMENT, my_uid VARCHAR, friend_uid VARCHAR, date SMALLDATETIME, path VARCHAR, image_id VARCHAR, no_reading INTEGER);";
    
    public static final String TABLE_CREATE_MESSAGE = "CREATE TABLE IF NOT EXISTS "+TABLE_MESSAGE
    		+ "(_id INTEGER DEFAULT '1' NOT NULL PRIMARY KEY AUTOINCREMENT, send_uid VARCHAR, receive_uid VARCHAR, session_id INTEGER, content VARCHAR, img_width VARCHAR, img_height VARCHAR, state INTEGER, type INTEGER, date SMALLDATETIME, source_path VARCHAR, voice_time INTEGER);";
    
	/**
	 * Kept for the lifetime of the shared instance; openDB uses it on every call.
	 */
	private Context ctx;
	private static ImDao instance;

	/**
	 * Media objects known before they are saved. getMediaInfo returns an entry from here ahead of
	 * any stored row, and both addMediaInfo forms remove entries once their write completes.
	 */
	HashMap<String, MediaInfo> interimMedias = new HashMap<String, MediaInfo>();

	/**
	 * Runs once per process, because getInstance builds only one instance. IF NOT EXISTS makes the
	 * statements harmless when the tables already exist from an earlier run.
	 */
	private ImDao(Context ctx) {
		this.ctx = ctx;
		SQLiteDatabase db = openDB();
		db.execSQL(TABLE_CREATE_USER);
		db.execSQL(TABLE_CREATE_IMG);
		db.execSQL(TABLE_CREATE_SESSION);
		db.execSQL(TABLE_CREATE_MESSAGE);
		db.execSQL(TABLE_CREATE_PLACE);
		db.close();
	}

	/**
	 * Returns a new open handle on each call. The caller owns it and must close it, as every
	 * method here does.
	 */
	public SQLiteDatabase openDB() {
		return ctx.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
	}
	
	/**
	 * Builds the instance on the first call and keeps that call's Context; the Context passed on
	 * any later call is ignored.
	 */
	public static ImDao getInstance(Context ctx) {
		if (instance == null) {
			instance = new ImDao(ctx);
		}
		return instance;
	}
	
	/**
	 * Maps a MediaInfo onto media-table columns. The three optional file paths are folded into the
	 * single path column, and buildMediaInfo undoes this.
	 */
	private ContentValues buildMediaInfoValues(MediaInfo msg) {

		ContentValues values = new ContentValues();
		values.put(TABLE_MEDIA_ID, msg.id);
		values.put(TABLE_UID, msg.uid);
		values.put(TABLE_SEX, msg.sex);
		values.put(TABLE_DATE, msg.date);
		values.put(TABLE_CONTENT, msg.getContent());
		// Each non-empty path gets a trailing comma. For example, path "a.jpg" and path_voice
		// "b.amr" give "a.jpg,b.amr,", and a post with no paths stores "".
		String path = "";
		if(!Utils.isEmpty(msg.path))
            path += msg.path+",";
        if(!Utils.isEmpty(msg.path_video))
            path += msg.path_video+",";
        if(!Utils.isEmpty(msg.path_voice))
            path += msg.path_voice+",";
		values.put(PAHT, path);
		values.put(TABLE_TYPE, msg.media_type);
		values.put(TABLE_ADDRESS, msg.address);
		values.put(INSTANT, msg.instant);
		values.put(APPRAISE, msg.is_praised);
		values.put(COMMENT_COUNT, msg.comment_count);
		values.put(LIKE_COUNT, msg.like_count);
		values.put(TABLE_LAT, msg.lat);
		values.put(TABLE_LON, msg.lon);
		
		return values;
	}
	
	/**
	 * Reads the row under the cursor's current position, so the caller must already have moved the
	 * cursor onto a row.
	 */
	private MediaInfo buildMediaInfo(Cursor cs) {

		MediaInfo msg = new MediaInfo();
		msg.id = cs.getString(cs.getColumnIndex(TABLE_MEDIA_ID));
		msg.uid = cs.getString(cs.getColumnIndex(TABLE_UID));
		msg.sex = cs.getInt(cs.getColumnIndex(TABLE_SEX));
		msg.date = cs.getLong(cs.getColumnIndex(TABLE_DATE));
		
		msg.setContent(cs.getString(cs.getColumnIndex(TABLE_CONTENT)));

		String path = cs.getString(cs.getColumnIndex(PAHT));
		if(!Utils.isEmpty(path)){
			// String.split drops trailing empty strings, so "a.jpg,b.amr," yields ["a.jpg",
			// "b.amr"]. Each piece is assigned by its suffix: path "a.jpg" and path_voice "b.amr".
			// A piece with any other ending is dropped, and when two pieces share a suffix the
			// later one wins.
			String[] str_arr = path.split(",");
			for(String temp:str_arr){
				if(temp.endsWith("mp4")){
					msg.path_video = temp;
				}else if(temp.endsWith("amr")){
					msg.path_voice = temp;
				}else if(temp.endsWith("jpg")){
					msg.path = temp;
				}
			}
		}
		
		msg.media_type = cs.getInt(cs.getColumnIndex(TABLE_TYPE));
		msg.address = cs.getString(cs.getColumnIndex(TABLE_ADDRESS));
		// Anything other than 1, including a null column read as 0, becomes false.
		msg.instant = cs.getInt(cs.getColumnIndex(INSTANT))==1;
		msg.is_praised = cs.getInt(cs.getColumnIndex(APPRAISE))==1;
		msg.comment_count = cs.getInt(cs.getColumnIndex(COMMENT_COUNT));
		msg.like_count = cs.getInt(cs.getColumnIndex(LIKE_COUNT));
		msg.lat = cs.getDouble(cs.getColumnIndex(TABLE_LAT));
		msg.lon = cs.getDouble(cs.getColumnIndex(TABLE_LON));
		return msg;
	}

	/**
	 * Builds the full user row except the album column. An update through this path leaves the
	 * stored album untouched, and an insert leaves it null.
	 */
	private ContentValues buildUserInfoValues(UserInfo msg) {
		ContentValues values = new ContentValues();
		values.put(TABLE_UID, msg.uid);
		values.put(TABLE_NICK, msg.nick);
		values.put(TABLE_SEX, msg.sex);
		values.put(TABLE_AGE, msg.age);
		values.put(TABLE_HOME, msg.home);
		values.put(TABLE_ADDRESS, msg.address);
		values.put(TABLE_LON, msg.lon);
		values.put(TABLE_LAT, msg.lat);
		String str = "";
		// Avatars are written as {"avatars":[{"id":…,"path":…},…]}. When Utils.isEmpty reports the
		// list as empty, or a JSONException is thrown, the column is set to "".
		if(!Utils.isEmpty(msg.avatars)){
			JSONObject obj = new JSONObject();
			try {
				JSONArray array = new JSONArray();
				for(MediaInfo info:msg.avatars){
					JSONObject obj1 = new JSONObject();
					obj1.put("id", info.id);
					obj1.put("path", info.path);
					array.put(obj1);
				}
				obj.put("avatars", array);
				str = obj.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		values.put(TABLE_AVATARS, str);
		values.put(TABLE_PRAISE, msg.praise);
		values.put(TABLE_TRAMPLE, msg.trample);
		values.put(TABLE_SIGN, msg.sign);
		values.put(TABLE_JOB, msg.job);
		
		return values;
	}

	/**
	 * Carries only the album column, so updateUserAlbumsDB changes nothing else in the row. Each
	 * entry also keeps its media_type, which avatars do not.
	 */
	private ContentValues buildUserAlbumsValues(UserInfo msg) {
		ContentValues values = new ContentValues();
		String str = "";
		if(!Utils.isEmpty(msg.albums)){
			JSONObject obj = new JSONObject();
			try {
				JSONArray array = new JSONArray();
				for(MediaInfo info:msg.albums){
					JSONObject obj1 = new JSONObject();
					obj1.put("id", info.id);
					obj1.put("path", info.path);
					obj1.put("media_type", info.media_type);
					array.put(obj1);
				}
				obj.put("album", array);
				str = obj.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		values.put(TABLE_ALBUM, str);
		return values;
	}
	
	/**
	 * Rebuilds a UserInfo from the current cursor row, parsing the avatar and album JSON written
	 * by the two builders above.
	 */
	private UserInfo buildUserInfo(Cursor cs) {

		UserInfo msg = new UserInfo();
		msg.uid = cs.getString(cs.getColumnIndex(TABLE_UID));
		msg.nick = cs.getString(cs.getColumnIndex(TABLE_NICK));
		msg.sex = cs.getInt(cs.getColumnIndex(TABLE_SEX));
		msg.age = cs.getInt(cs.getColumnIndex(TABLE_AGE));
		msg.home = cs.getString(cs.getColumnIndex(TABLE_HOME));
		msg.address = cs.getString(cs.getColumnIndex(TABLE_ADDRESS));
		msg.lon = cs.getDouble(cs.getColumnIndex(TABLE_LON));
		msg.lat = cs.getDouble(cs.getColumnIndex(TABLE_LAT));
		
		String tmp = null;
		tmp = cs.getString(cs.getColumnIndex(TABLE_AVATARS));
		if(!Utils.isEmpty(tmp)){
			try {
				JSONObject obj = new JSONObject(tmp);
				JSONArray array = obj.getJSONArray("avatars");
				for (int i =0;i<array.length();i++) {
					JSONObject object = (JSONObject) array.get(i);
					MediaInfo avatar = new MediaInfo();
					if(object.has("id"))
						avatar.id = object.getString("id");
					if(object.has("path"))
						avatar.path = object.getString("path");
					// An entry missing its id or its path is skipped. If a JSONException is thrown
					// partway through, the entries added before it are kept.
					if(!Utils.isEmpty(avatar.path)&&!Utils.isEmpty(avatar.id)){
						msg.avatars.add(avatar);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		tmp = cs.getString(cs.getColumnIndex(TABLE_ALBUM));
		if(!Utils.isEmpty(tmp)){
			try {
				JSONObject obj = new JSONObject(tmp);
				JSONArray array = obj.getJSONArray("album");
				for (int i =0;i<array.length();i++) {
					JSONObject object = (JSONObject) array.get(i);
					MediaInfo avatar = new MediaInfo();
					if(object.has("id"))
						avatar.id = object.getString("id");
					if(object.has("path"))
						avatar.path = object.getString("path");
					if(object.has("media_type"))
						avatar.media_type = object.getInt("media_type");
					// Same rule as for avatars: an album entry is kept only when both its id and
					// its path are present.
					if(!Utils.isEmpty(avatar.path)&&!Utils.isEmpty(avatar.id)){
						msg.albums.add(avatar);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		msg.praise = cs.getInt(cs.getColumnIndex(TABLE_PRAISE));
		msg.trample = cs.getInt(cs.getColumnIndex(TABLE_TRAMPLE));
		msg.sign = cs.getString(cs.getColumnIndex(TABLE_SIGN));
		msg.job = cs.getString(cs.getColumnIndex(TABLE_JOB));
		
		return msg;
	}
	
	/**
	 * Inserts without the existence check that addMediaInfo makes, so calling this for a media_id
	 * already stored adds a second row with that id. It also leaves interimMedias unchanged.
	 */
	public void insertSingletoMediaInfoDB(MediaInfo msg) {
		if(msg==null)
			return;
		SQLiteDatabase db = openDB();
		insertMediaInfoDB(db, msg);
		db.close();
	}

	/**
	 * Update only. When no row has this media_id, the update matches nothing and no row is added.
	 */
	public void updateSingleMediaInfoDB(MediaInfo msg) {
		if(msg==null)
			return;
		SQLiteDatabase db = openDB();
		updateMediaInfoDB(db, msg);
		db.close();
	}
	
	private void updateMediaInfoDB(SQLiteDatabase db, MediaInfo msg) {

		ContentValues values = buildMediaInfoValues(msg);
		String clause = TABLE_MEDIA_ID + "=?";

		db.update(TABLE_MEDIAS, values, clause, new String[]{String.valueOf(msg.id)});
	}
	
	private void insertMediaInfoDB(SQLiteDatabase db, MediaInfo msg) {
		ContentValues values = buildMediaInfoValues(msg);
		db.insert(TABLE_MEDIAS, null, values);
	}

	/**
	 * Returns true when at least one row has this media_id. Only the first row is looked at before
	 * the cursor is closed.
	 */
	private boolean isExistedInMediaInfoDB(SQLiteDatabase db, String id) {
		String clause = "media_id = ?";
		Cursor cs = db.query(TABLE_MEDIAS, null, clause, new String[]{String.valueOf(id)}, null, null, null);
		if (cs.moveToFirst()) {
			cs.close();
			return true;
		} else {
			cs.close();
			return false;
		}
	}
	
	public void addMediaInfo(MediaInfo mediaInfo) {
		if(mediaInfo==null)
			return;
		// The interim copy is dropped once the write succeeds. After that, getMediaInfo reads the
		// stored row instead of the unsaved object.
		// Upsert by media_id. The write is an update if a row exists and an insert otherwise. Any
		// exception is printed and the call returns quietly.
		try {
			SQLiteDatabase db = openDB();
			boolean isExist = isExistedInMediaInfoDB(db, mediaInfo.id);
			if (isExist) {
				updateMediaInfoDB(db, mediaInfo);
			} else {
				insertMediaInfoDB(db, mediaInfo);
			}
			db.close();
			interimMedias.remove(mediaInfo.id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Entries are keyed by id, so a later item with the same id replaces an earlier one. Nothing
	 * is written to the database here.
	 */
	public void addInterimMediaInfo(List<MediaInfo> mediaInfos) {
		if(mediaInfos == null || mediaInfos.size() <= 0)
			return;
		for(MediaInfo mediaInfo : mediaInfos){
			interimMedias.put(mediaInfo.id, mediaInfo);
		}
	}
	
	/**
	 * All items are written in one transaction, so they are committed together. Interim entries
	 * are removed only after the commit has run.
	 */
	public void addMediaInfo(List<MediaInfo> mediaInfos) {
		if(mediaInfos == null || mediaInfos.size() <= 0)
			return;
		System.currentTimeMillis();
		SQLiteDatabase db = openDB();
		try {
			db.beginTransaction();
			for (MediaInfo mediaInfo : mediaInfos) {
				// As in the single-item form, items leave the interim map only once written.
				boolean isExist = isExistedInMediaInfoDB(db, mediaInfo.id);
				if (isExist) {
					updateMediaInfoDB(db, mediaInfo);
				} else {
					insertMediaInfoDB(db, mediaInfo);
				}
			}
			db.setTransactionSuccessful();
			// endTransaction commits the work because setTransactionSuccessful was called just
			// before it.
			if(db.inTransaction())
				db.endTransaction();
			for (MediaInfo mediaInfo : mediaInfos) {
				interimMedias.remove(mediaInfo.id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(db!=null && db.isOpen())
				db.close();
		}
	}
	
	/**
	 * Updates the album column only when a row for this uid already exists. For an unknown uid the
	 * albums are not stored.
	 */
	public void updateAlbums(UserInfo user) {
		if (user == null)
			return;
		SQLiteDatabase db = openDB();
		boolean isExist = isExistedInUserInfoDB(db, user.uid);
		if (isExist) {
			updateUserAlbumsDB(db, user);
		}
		db.close();
	}
	
	/**
	 * Upsert by uid. The update rewrites every column except album, and the insert leaves album
	 * null.
	 */
	public void addUserInfo(UserInfo user) {
		if (user == null)
			return;
		SQLiteDatabase db = openDB();
		boolean isExist = isExistedInUserInfoDB(db, user.uid);
		if (isExist) {
			updateUserInfoDB(db, user);
		} else {
			insertUserInfoDB(db, user);
		}
		db.close();
	}
	
	/**
	 * All three user write helpers drop the cached entry first. The next getUserInfo then rebuilds
	 * the user from the table and does not return the object cached before the write.
	 */
	private void updateUserAlbumsDB(SQLiteDatabase db, UserInfo msg) {
		userInfos.remove(msg.uid);
		ContentValues values = buildUserAlbumsValues(msg);
		String clause = TABLE_UID + "=?";

		db.update(TABLE_USER, values, clause, new String[]{String.valueOf(msg.uid)});
	}
	
	private void updateUserInfoDB(SQLiteDatabase db, UserInfo msg) {
		userInfos.remove(msg.uid);
		ContentValues values = buildUserInfoValues(msg);
		String clause = TABLE_UID + "=?";

		db.update(TABLE_USER, values, clause, new String[]{String.valueOf(msg.uid)});
	}
	
	private void insertUserInfoDB(SQLiteDatabase db, UserInfo msg) {
		userInfos.remove(msg.uid);
		ContentValues values = buildUserInfoValues(msg);
		db.insert(TABLE_USER, null, values);
	}

	private boolean isExistedInUserInfoDB(SQLiteDatabase db, String id) {
		String clause = "uid = ?";
		Cursor cs = db.query(TABLE_USER, null, clause, new String[]{String.valueOf(id)}, null, null, null);
		if (cs.moveToFirst()) {
			cs.close();
			return true;
		} else {
			cs.close();
			return false;
		}
	}
	
	/**
	 * Returns null for a null id or when no row matches. An interim entry is returned as is;
	 * unlike users, media read from the table is not cached.
	 */
	public MediaInfo getMediaInfo(String id) {
        MediaInfo mediaInfo = null;
        if(id == null)
        	return mediaInfo;
        if(interimMedias.containsKey(id)){
        	mediaInfo = interimMedias.get(id);
        	return mediaInfo;
        }
        
        String sql = "select * from " + TABLE_MEDIAS + " where " + TABLE_MEDIA_ID
                + " = ?";
        SQLiteDatabase db = openDB();
        Cursor cursor = db.rawQuery(sql, new String[]{id});
        if (cursor.moveToFirst()) {
        	mediaInfo = buildMediaInfo(cursor);
        }
        cursor.close();
        db.close();
        return mediaInfo;
    }
	
	/**
	 * Filled by getUserInfo after a successful read and cleared per uid by the write helpers. A
	 * uid with no row is never cached, so each lookup for it queries the table again.
	 */
	private HashMap<String, UserInfo> userInfos = new HashMap<String, UserInfo>();
	public UserInfo getUserInfo(String uid) {
		UserInfo liveUserInfo = null;
		if(uid == null)
			return liveUserInfo;
		if(userInfos.containsKey(uid)){
			// The cached object itself is returned, so changes a caller makes to it show up in
			// later lookups until the entry is dropped.
			liveUserInfo = userInfos.get(uid);
			return liveUserInfo;
		}
		
		String sql = "select * from " + TABLE_USER + " where " + TABLE_UID
				+ " = ?";
		SQLiteDatabase db = openDB();
		Cursor cursor = db.rawQuery(sql, new String[]{uid});
		if (cursor.moveToFirst()) {
			liveUserInfo = buildUserInfo(cursor);
		}
		cursor.close();
		db.close();
		if(liveUserInfo!=null)
			userInfos.put(uid, liveUserInfo);
		
		return liveUserInfo;
	}
	
	/**
	 * Removes every place row whose date is below the given value and logs how many rows were
	 * deleted.
	 */
	public void deletLocation( int date){
    	SQLiteDatabase db = openDB();
        String sql = "date < '"+date+"';";
        int i = db.delete(TABLE_PLACE, sql, null);
        Log.d("SQL",i +"  删除的数量");
        db.close();
    }
	
    /**
     * Deletes media of every uid except the current user's, so App.getInstance().myUserInfo must
     * already be set.
     */
    public void deletOverdueImage(){
        SQLiteDatabase db = openDB();
        String sql = "uid!= ?";
        int i = db.delete(TABLE_MEDIAS, sql, new String[]{String.valueOf(App.getInstance().myUserInfo.uid)});
        Log.d("SQL",i +"  删除的数量");
        db.close();
    }
    
    //我的照片缓存：当前用户的媒体，按时间倒序
    public List<MediaInfo> getMyImageExchange(){
        List<MediaInfo> medias = new ArrayList<MediaInfo>();
        String sql = "select * from " + TABLE_MEDIAS + " where " + TABLE_UID + " = ? order by " + TABLE_DATE + " desc";
        SQLiteDatabase db = openDB();
        Cursor cursor = db.rawQuery(sql, new String[]{App.getInstance().myUserInfo.uid});
        // The cursor starts before the first row, so moveToNext visits each row in turn, and an
        // empty result leaves the list empty.
        while (cursor.moveToNext()) {
            medias.add(buildMediaInfo(cursor));
        }
        cursor.close();
        db.close();
        return medias;
    }
    
    /**
     * Removes all stored media of the current user, the same rows that getMyImageExchange returns.
     */
    public void deleteMyImageExchange(){
        SQLiteDatabase db = openDB();
        db.delete(TABLE_MEDIAS, TABLE_UID + "= ?", new String[]{App.getInstance().myUserInfo.uid});
        db.close();
    }
    
    //删除单条信息
    public void deleteMediaInfo(String imageID){
    	// Only the table row is removed. A copy of this id still in interimMedias is still
    	// returned by getMediaInfo.
    	SQLiteDatabase db = openDB();
		String clause = TABLE_MEDIA_ID + "= ?";
		db.delete(TABLE_MEDIAS, clause, new String[]{String.valueOf(imageID)});
        db.close();
    }
}
