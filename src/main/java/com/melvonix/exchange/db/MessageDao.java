/*
 * Stores and reads chat messages in message_table through a database handle from ImDao, which each
 * public method opens and closes itself. Reads return messages oldest first: each query fetches
 * the newest rows by descending _id, and every row is inserted at index 0, which reverses them. A
 * single-message write updates when the message already carries an _id and inserts otherwise, and
 * a successful insert writes the new row id back into the ChatInfo. InitSessionChats attaches up
 * to 20 recent messages to each session inside one transaction, then sorts the sessions newest
 * first.
 */
package com.melvonix.exchange.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvonix.exchange.pojos.ChatInfo;
import com.melvonix.exchange.pojos.SessionInfo;
import com.melvonix.exchange.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 数据库的消息，主要用于存放聊天的消息
 */
public class MessageDao {

    /**
     * Held for the life of the singleton and used only to reach ImDao.
     */
    private Context ctx;
    private static MessageDao instance;

    private MessageDao(Context context) {
        ctx = context;
    }

    /**
     * Creates the instance on the first call; later calls ignore their context argument and return
     * that first instance.
     */
    public static MessageDao getInstance(Context context) {
        if (instance == null) {
            instance = new MessageDao(context);
        }
        return instance;
    }


    /**
     * Appends each session's last 20 messages after whatever its chats list already holds, then
     * sorts the list in place. Input that Utils.isEmpty accepts does nothing. An exception is
     * printed and swallowed, which can leave some sessions filled and the list unsorted.
     */
    public void InitSessionChats(ArrayList<SessionInfo> lists) {
        if (!Utils.isEmpty(lists)) {
            // One connection serves every session, because getLastChatInfos uses the handle it is
            // given instead of opening its own.
            SQLiteDatabase db = ImDao.getInstance(ctx).openDB();
            try {
                db.beginTransaction();
                for (SessionInfo sessionInfo : lists) {
                    ArrayList<ChatInfo> chatInfos = getLastChatInfos(db, sessionInfo);
                    sessionInfo.chats.addAll(chatInfos);
                }

                // 按最后一条消息的时间（无消息时用会话时间）倒序排列
                Comparator<SessionInfo> comparator = new Comparator<SessionInfo>() {
                    @Override
                    public int compare(SessionInfo lhs, SessionInfo rhs) {
                        long timel, timer;
                        // The last chat is the newest because chats are in ascending _id order; a
                        // session with no chats falls back to its own time.
                        if (lhs.chats.size() > 0) {
                            timel = lhs.chats.get(lhs.chats.size() - 1).getTime();
                        } else {
                            timel = lhs.time;
                        }
                        if (rhs.chats.size() > 0) {
                            timer = rhs.chats.get(rhs.chats.size() - 1).getTime();
                        } else {
                            timer = rhs.time;
                        }
                        // Returns 1 when lhs is older, so larger times sort first; for example,
                        // times 100 and 200 put 200 ahead of 100. Comparing the values instead of
                        // subtracting them keeps the result correct for any pair of long values.
                        return timel < timer ? 1 : (timel == timer ? 0 : -1);
                    }
                };
                Collections.sort(lists, comparator);

                db.setTransactionSuccessful();
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on both paths: if an exception skipped the endTransaction above, the
                // transaction is ended here before the handle is closed.
                if (db != null && db.isOpen()) {
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                    db.close();
                }
            }
        }
    }


    /**
     * 通过会话信息获取到会话的消息内容
     *
     * @param sessionInfo --会话信息
     * @param lastId--最后一次history_Id,如果传进来是空，则默认为最新的，并且按倒序获取指定个数的数据
     */
    public ArrayList<ChatInfo> getChatInfos(SessionInfo sessionInfo, String lastId, int count) {
        // Pages backward through one session's history. An empty lastId starts at the newest
        // message; otherwise only rows with _id below lastId are taken, and at most count rows are
        // read. Example: with _ids 1 to 50, lastId "31" and count 10 return _ids 21 to 30 in that
        // order, so the first returned _id serves as the next lastId.
        String cmd;
        String[] args;
        if (Utils.isEmpty(lastId)) {
            cmd = "select * from message_table where session_id = ? order by _id desc limit " + count + ";";
            args = new String[]{String.valueOf(sessionInfo.session_id)};
        } else {
            cmd = "select * from message_table where _id < ? and session_id = ? order by _id desc limit " + count + ";";
            // Argument order follows the placeholders: lastId binds to _id, then session_id.
            args = new String[]{lastId, String.valueOf(sessionInfo.session_id)};
        }
        SQLiteDatabase database = ImDao.getInstance(ctx).openDB();
        Cursor cursor = database.rawQuery(cmd, args);
        ArrayList<ChatInfo> lists = new ArrayList<>();
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and the list comes back empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Inserting at index 0 turns the descending query into an oldest-first list.
            lists.add(0, buildMessageInfo(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        database.close();

        return lists;
    }

    /**
     * 添加信息
     *
     * @param chatInfo
     */
    public void addMessageInfo(ChatInfo chatInfo) {
        // A null message is ignored.
        if (chatInfo != null) {
            System.currentTimeMillis();
            SQLiteDatabase db = ImDao.getInstance(ctx).openDB();
            // A message that already has an _id is rewritten in place. Otherwise it is inserted,
            // and its generated row id becomes its _id, so a second call with the same object
            // updates the row instead of adding a duplicate.
            if (!Utils.isEmpty(chatInfo._id)) {
                updateUserInfoDB(db, chatInfo);
            } else {
                long row_id = insertMessageInfoDB(db, chatInfo);
                // SQLiteDatabase.insert returns -1 on failure, and _id then stays empty.
                if (row_id != -1) {
                    chatInfo._id = String.valueOf(row_id);
                }
            }
            db.close();
        }
    }

    /**
     * 添加多条消息
     *
     * @param chatInfo
     */
    public void addMessageInfo(List<ChatInfo> chatInfo) {
        // Unlike the single-message overload, this one always inserts, even for messages that
        // already carry an _id.
        if (chatInfo == null || chatInfo.size() <= 0) {
            return;
        }
        SQLiteDatabase db = ImDao.getInstance(ctx).openDB();
        try {
            db.beginTransaction();
            for (ChatInfo info : chatInfo) {
                long row_id = insertMessageInfoDB(db, info);
                if (row_id != -1) {
                    info._id = String.valueOf(row_id);
                }
            }
            // All inserts commit together only when the loop finishes without an exception.
            db.setTransactionSuccessful();
            if (db.inTransaction()) {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * 删除会话中的所有消息
     *
     * @param session_id
     */
    public void deletMessages(String session_id) {
        // Removes every row with this session_id. String.valueOf turns a null id into the text
        // "null", which is then used as the match value.
        SQLiteDatabase db = ImDao.getInstance(ctx).openDB();
        String selection = "session_id = ?";
        db.delete("message_table", selection, new String[]{String.valueOf(session_id)});
        db.close();
    }

    /**
     * 从数据库中获取最后20条的聊天消息
     *
     * @param session
     * @return
     */
    private ArrayList<ChatInfo> getLastChatInfos(SQLiteDatabase db, SessionInfo session) {
        ArrayList<ChatInfo> chats = new ArrayList<>();
        // The limit is fixed at 20, so each session gets at most its 20 newest messages.
        String cmd = "select * from message_table where session_id = ? order by _id desc limit 20;";
        Cursor cursor = db.rawQuery(cmd, new String[]{String.valueOf(session.session_id)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            chats.add(0, buildMessageInfo(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return chats;
    }


    /**
     * 更新已经有的消息
     *
     * @param chatInfo --消息
     */
    private void updateUserInfoDB(SQLiteDatabase database, ChatInfo chatInfo) {
        // Rewrites every mapped column of the row whose _id matches; _id itself is not among the
        // values.
        ContentValues values = buildMessageInfoValues(chatInfo);
        String whereClause = "_id=?";

        database.update("message_table", values, whereClause, new String[]{String.valueOf(chatInfo._id)});

    }

    /**
     * 往数据库中插入一条数据
     *
     * @param chatInfo
     */
    private long insertMessageInfoDB(SQLiteDatabase database, ChatInfo chatInfo) {
        ContentValues values = buildMessageInfoValues(chatInfo);
        // No _id is put into the values, so the database assigns the row id that is returned.
        return database.insert("message_table", null, values);
    }

    /**
     * 转化数据库里面的值
     *
     * @param chatInfo
     * @return
     */
    private ContentValues buildMessageInfoValues(ChatInfo chatInfo) {
        // These column names must stay in step with those read in buildMessageInfo: time is stored
        // as date and source_time as voice_time.
        ContentValues values = new ContentValues();
        values.put("session_id", chatInfo.session_id);
        values.put("send_uid", chatInfo.send_uid);
        values.put("receive_uid", chatInfo.receive_uid);
        values.put("content", chatInfo.content);
        values.put("state", chatInfo.state);
        values.put("type", chatInfo.type);
        values.put("date", chatInfo.time);
        values.put("source_path", chatInfo.source_path);
        values.put("voice_time", chatInfo.source_time);
        return values;
    }

    /**
     * 将聊天消息记录转化为javabean
     *
     * @param cursor
     * @return
     */
    private ChatInfo buildMessageInfo(Cursor cursor) {
        ChatInfo chatInfo = new ChatInfo();
        // _id is read as text, the same form addMessageInfo writes back after an insert.
        chatInfo._id = cursor.getString(cursor.getColumnIndex("_id"));
        chatInfo.session_id = cursor.getString(cursor.getColumnIndex("session_id"));
        chatInfo.send_uid = cursor.getString(cursor.getColumnIndex("send_uid"));
        chatInfo.receive_uid = cursor.getString(cursor.getColumnIndex("receive_uid"));
        chatInfo.content = cursor.getString(cursor.getColumnIndex("content"));
        chatInfo.state = cursor.getInt(cursor.getColumnIndex("state"));
        chatInfo.type = cursor.getInt(cursor.getColumnIndex("type"));
        chatInfo.time = cursor.getLong(cursor.getColumnIndex("date"));
        chatInfo.source_path = cursor.getString(cursor.getColumnIndex("source_path"));
        chatInfo.source_time = cursor.getInt(cursor.getColumnIndex("voice_time"));
        return chatInfo;
    }
}
