/*
 * Shows the user's chat sessions from the app-wide App sessions list in a FirendList and opens
 * ChatActivity for a tapped session. onResume sorts the sessions newest first, keeps only the
 * latest 20 chats of each, refreshes the list and broadcasts a session-add action. A receiver
 * registered in onCreate and unregistered in onDestroy refreshes the list on session and db
 * broadcasts, including that one. Incoming chat messages and successful user-info results also
 * refresh the list. A long press can delete a session from memory and the database and blacklists
 * its friend uid.
 */
package com.melvonix.exchange.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.db.ImDao;
import com.melvonix.exchange.db.SessionDao;
import com.melvonix.exchange.pojos.SessionInfo;
import com.melvonix.exchange.pojos_v2.result.UserInfoResult;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.PersistenceDataUtil;
import com.melvonix.exchange.view.main.FirendList;

import java.util.Collections;
import java.util.Comparator;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;

public class FriendActvity extends BaseActivity {
    public static final String TAG = FriendActvity.class.getSimpleName();

    /**
     * Session list view added into list_layou at runtime; every refresh in this class goes through
     * its notifyDataSetChanged.
     */
    private FirendList main_chat;
    SmsBroadCastReceiver smsBroadCastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_friend);
        InitView();
        InitData();
        InitReceiver();
    }

    private void InitView() {
        ((TextView) findViewById(R.id.title_text)).setText("会话");
        main_chat = new FirendList(this);
        RelativeLayout list_layou = (RelativeLayout) findViewById(R.id.list_layou);
        list_layou.addView(main_chat);
    }

    private void InitData() {
        // This screen has no action button, so its slot is hidden.
        findViewById(R.id.action_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.back_layout).setOnClickListener(clickListener);
        main_chat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is used directly as an index into the shared sessions list, so
                // the list's order must match what is shown.
                SessionInfo info = App.getInstance().sessions.get(position);
                Intent it = new Intent(FriendActvity.this, ChatActivity.class);
                it.putExtra("UID", info.friend_uid);
                FriendActvity.this.startActivity(it);
            }
        });
        main_chat.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(mSelfAct).setTitle("选择操作").
                        setItems(new String[]{"删除会话"}, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                dialog.dismiss();
                                // The session is looked up again by the position captured at
                                // long-press time.
                                SessionInfo sessionInfo = App.getInstance().sessions.get(position);
                                // Deleting blacklists the friend uid, removes the session from
                                // memory and the database, then refreshes the list.
                                PersistenceDataUtil.AddBlacklist(sessionInfo.friend_uid);
                                App.getInstance().sessions.remove(sessionInfo);
                                SessionDao.getInstance(mSelfAct).deleteSessionInfo(sessionInfo);
                                main_chat.notifyDataSetChanged();
                                break;
                            default:
                                break;
                        }
                    }
                }).setNegativeButton("取消", null).show();
                return true;
            }
        });
    }

    @Override
    public void resolveResult(IQ iq) {
        if (iq instanceof UserInfoResult) {
            UserInfoResult result = (UserInfoResult) iq;
            // A received user profile is stored locally so rows showing that user can redraw with
            // it.
            if (result.isSucceed()) {
                ImDao.getInstance(mSelfAct).addUserInfo(result.userInfo);
                main_chat.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        InitHeadBg();
        Comparator<SessionInfo> comparator = new Comparator<SessionInfo>() {
            @Override
            public int compare(SessionInfo s1, SessionInfo s2) {
                long time1;
                if (s1.chats.size() > 0) {
                    time1 = s1.chats.get(s1.chats.size() - 1).getTime();
                } else {
                    time1 = s1.time;
                }
                long time2;
                if (s2.chats.size() > 0) {
                    time2 = s2.chats.get(s2.chats.size() - 1).getTime();
                } else {
                    time2 = s2.time;
                }
                // Sorts descending, e.g. a last activity of 200 against 100 returns -1, so the
                // more recent session comes first.
                if (time1 < time2) {
                    return 1;
                } else if (time1 > time2) {
                    return -1;
                } else {
                    return 0;
                }
            }
        };
        Collections.sort(App.getInstance().sessions, comparator);
        for (SessionInfo session : App.getInstance().sessions) {
            // Keeps only the last 20 chats, e.g. 25 chats clear sublist 0 to 5, removing the first
            // five.
            if (session.chats.size() > 20) {
                session.chats.subList(0, session.chats.size() - 20).clear();
            }
        }
        main_chat.notifyDataSetChanged();
        Intent intent = new Intent();
        // This activity's own receiver listens for this action too, so sending it causes another
        // list refresh.
        intent.setAction("android.melvonix.session.add");
        sendBroadcast(intent);
    }

    private void InitReceiver() {
        smsBroadCastReceiver = new SmsBroadCastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.melvonix.session.add");
        intentFilter.addAction("android.melvonix.session.del");
        intentFilter.addAction("android.melvonix.db");
        registerReceiver(smsBroadCastReceiver, intentFilter);
    }

    /**
     * A no-argument overload, called from onDestroy; it does nothing if the receiver was never
     * created.
     */
    public void unregisterReceiver() {
        if (smsBroadCastReceiver != null) {
            unregisterReceiver(smsBroadCastReceiver);
        }
    }

    public class SmsBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every registered action, whether session add, session delete or db, just redraws the
            // list from the shared data.
            main_chat.notifyDataSetChanged();
        }
    }

    @Override
    protected void resolveChatMessage(Message msg) {
        main_chat.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Compares against the view instance itself rather than its id.
            if (v == FriendActvity.this.findViewById(R.id.back_layout)) {
                finish();
            }
        }
    };

    protected void InitHeadBg() {
        ImageView bgView = (ImageView) findViewById(R.id.bg);
        AsyncLoadImage.getInstance(mSelfAct).setHeadBg(bgView);
    }
}
