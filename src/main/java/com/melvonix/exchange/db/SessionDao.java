/*
 * Keeps one conversation record for each pair of my_uid and friend_uid in session_table.
 * addSessionInfo looks the pair up and then updates the existing row or inserts a new one, so the
 * pair acts as the key for writes, while the row _id becomes session_id on read. Deleting a
 * session removes its row, then its messages through MessageDao, then broadcasts an intent.
 * Methods that are not handed a database open one through ImDao and close it themselves.
 */
package com.melvonix.exchange.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.pojos.SessionInfo;

import java.util.ArrayList;

/**
 * 数据库会话表，主要用于表会话记录
 */
public class SessionDao {

    private Context ctx;
    private static SessionDao instance;

    private SessionDao(Context context) {
        ctx = context;
    }

    /**
     * Created on the first call; later calls ignore their context argument.
     */
    public static SessionDao getInstance(Context context) {
        if (instance == null) {
            instance = new SessionDao(context);
        }
        return instance;
    }

    /**
     * 获取最近所有的联系人列表
     */
    public ArrayList<SessionInfo> getSessions(String my_uid) {
        // Rows come back newest row id first. Updates keep a session's _id, so an updated session
        // does not move up this list.
        String cmd = "select * from session_table where my_uid = ? order by _id desc;";
        SQLiteDatabase database = ImDao.getInstance(ctx).openDB();
        Cursor cursor = database.rawQuery(cmd, new String[]{String.valueOf(my_uid)});
        ArrayList<SessionInfo> lists = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            lists.add(buildSessionInfo(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        database.close();
        return lists;
    }

    /**
     * 添加信息
     *
     * @param SessionInfo
     */
    public void addSessionInfo(SessionInfo SessionInfo) {
        if (SessionInfo != null) {
            SQLiteDatabase db = ImDao.getInstance(ctx).openDB();

            // The lookup and the write share one connection but no transaction.
            boolean exsited = isExisted(db, SessionInfo.my_uid, SessionInfo.friend_uid);
            if (exsited) {
                updateUserInfoDB(db, SessionInfo);
            } else {
                long row_id = insertUserInfoDB(db, SessionInfo);
                if (row_id != -1) {
                    // Only a newly inserted session gets session_id filled here; on update the
                    // object's session_id is left as it was.
                    SessionInfo.session_id = String.valueOf(row_id);
                }
            }

            db.close();
        }
    }


    /**
     * 判断会话是否已经存在于数据库中
     *
     * @param my_uid     --筛选字段1
     * @param friend_uid --筛选字段2
     * @return true false
     */
    public boolean isExisted(SQLiteDatabase database, String my_uid, String friend_uid) {
        // Uses the caller's open database and does not close it. The result is true when at least
        // one row matches the pair.
        boolean isExist = false;
        String selection = "my_uid = ? and friend_uid = ?";
        Cursor cursor = database.query("session_table", null,
                selection, new String[]{String.valueOf(my_uid), String.valueOf(friend_uid)}, null, null, null);
        if (cursor.moveToFirst()) {
            isExist = true;
        }
        cursor.close();
        return isExist;
    }

    /**
     * 更新已经有的会话信息
     *
     * @param SessionInfo --会话信息
     */
    private void updateUserInfoDB(SQLiteDatabase database, SessionInfo SessionInfo) {
        ContentValues values = buildSessionValues(SessionInfo);
        // Matches by the uid pair, so every row with that pair is rewritten, and _id stays
        // unchanged.
        String whereClause = "my_uid=? and friend_uid = ?";

        database.update("session_table", values, whereClause,
                new String[]{String.valueOf(SessionInfo.my_uid), String.valueOf(SessionInfo.friend_uid)});

    }

    /**
     * 往数据库中插入一条数据
     *
     * @param SessionInfo
     */
    private long insertUserInfoDB(SQLiteDatabase database, SessionInfo SessionInfo) {
        ContentValues values = buildSessionValues(SessionInfo);
        return database.insert("session_table", null, values);
    }


    /**
     * 删除会话
     *
     * @param SessionInfo
     */
    public void deleteSessionInfo(SessionInfo SessionInfo) {
        // 删除会话记录
        SQLiteDatabase db = ImDao.getInstance(ctx).openDB();
        // The session row is matched by the uid pair, and the handle is closed before MessageDao
        // opens its own.
        String whereClause = "my_uid = ? and friend_uid = ?";
        db.delete("session_table", whereClause,
                new String[]{String.valueOf(SessionInfo.my_uid), String.valueOf(SessionInfo.friend_uid)});
        db.close();
        // 删除会话中的所有信息
        MessageDao.getInstance(ctx).deletMessages(SessionInfo.session_id);
        // 发送广播，更新到程序界面
        Intent intentDelSession = new Intent();
        // No extras are attached, so receivers of this action learn only that some session was
        // deleted. Messages were matched by the object's session_id, so the object should come
        // from getSessions or from an insert through addSessionInfo.
        intentDelSession.setAction("android.melvonix.session.del");
        App.getInstance().sendBroadcast(intentDelSession);
    }

    /**
     * 转化会话数据库里面的值
     *
     * @param SessionInfo
     * @return
     */
    private ContentValues buildSessionValues(SessionInfo SessionInfo) {
        // noReading is stored as no_reading and image_path as path. buildSessionInfo reads the
        // same columns back.
        ContentValues values = new ContentValues();
        values.put("my_uid", SessionInfo.my_uid);
        values.put("friend_uid", SessionInfo.friend_uid);
        values.put("date", SessionInfo.time);
        values.put("no_reading", SessionInfo.noReading);
        values.put("path", SessionInfo.image_path);
        values.put("image_id", SessionInfo.image_id);
        return values;
    }

    /**
     * 转化会话数据
     *
     * @param cursor
     * @return
     */
    private SessionInfo buildSessionInfo(Cursor cursor) {
        SessionInfo session = new SessionInfo();
        // The row _id is read as text, the form MessageDao binds when it queries messages by
        // session_id.
        session.session_id = cursor.getString(cursor.getColumnIndex("_id"));
        session.my_uid = cursor.getString(cursor.getColumnIndex("my_uid"));
        session.friend_uid = cursor.getString(cursor.getColumnIndex("friend_uid"));
        session.time = cursor.getLong(cursor.getColumnIndex("date"));
        session.noReading = cursor.getInt(cursor.getColumnIndex("no_reading"));
        session.image_path = cursor.getString(cursor.getColumnIndex("path"));
        session.image_id = cursor.getString(cursor.getColumnIndex("image_id"));
        return session;
    }


}
