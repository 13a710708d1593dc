/*
 * Lists the swaps other users made with the current user, in pages of 60. It starts from a list
 * kept in a static field or read from a per-user cache file. Both opening and finishing the screen
 * clear the stored unread count, delete that cache file and send a mark-read request for the first
 * listed swap; opening also cancels notification 9528. refresh requests the first page, and
 * nextPage requests the page after the last listed swap's id; both add the all flag once the user
 * has tapped the row after the list. resolveResult replaces or appends according to isRefresh and
 * clears hasNextPage to stop paging when a later page comes back empty.
 */
package com.melvonix.exchange.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.pojos.SwapInfo;
import com.melvonix.exchange.pojos.params.MessageExchangeParams;
import com.melvonix.exchange.result.MessageExchangeResult;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.FileUtil;
import com.melvonix.exchange.utils.ObjectIO;
import com.melvonix.exchange.utils.PersistenceDataUtil;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.view.MessageExchangeView;
import com.melvonix.exchange.view.PullDownListView;

import java.io.File;
import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;

public class MessageExchangeActivity extends BaseActivity {

    private static final String TAG = MessageExchangeActivity.class.getSimpleName();
    private MessageExchangeView messageView;
    /**
     * Static, so it outlives this activity and is shared by every instance; getMessage prefers it
     * to the disk cache, and each non-empty refresh reply replaces it.
     */
    public static ArrayList<SwapInfo> messageInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_message);
        InitView();
        InitData();
        InitIntent(getIntent());
    }

    private void InitView() {
        findViewById(R.id.action_layout).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.title_text)).setText("谁换到了我？");
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.list_layou);
        messageView = new MessageExchangeView(mSelfAct);
        messageView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item after the last swap switches the list to show all swaps
                if (position == messageView.infos.size()) {
                    // The switch to all swaps happens only once; later taps on that row do
                    // nothing, because isAll is never set back to false here.
                    if (!messageView.isAll) {
                        messageView.isAll = true;
                        messageView.notifyDataSetChanged();
                        // Called after isAll is set so that the request carries the all flag.
                        refresh();
                        messageView.list_layout.refresh();
                    }
                } else {
                    Intent intent = new Intent(mSelfAct, ImageBrowserSwapActivity.class);
                    // The tapped SwapInfo itself is passed as the DATA extra.
                    intent.putExtra("DATA", messageView.infos.get(position));
                    startActivity(intent);
                    overridePendingTransition(R.anim.act_in, R.anim.act_null);
                }
            }
        });
        messageView.list_layout.setRefreshListioner(new PullDownListView.OnRefreshListioner() {

            /* (non-Javadoc)
             * @see com.melvonix.exchange.view.PullDownListView.OnRefreshListioner#onRefresh()
             */
            @Override
            public void onRefresh() {
                refresh();
            }

            /* (non-Javadoc)
             * @see com.melvonix.exchange.view.PullDownListView.OnRefreshListioner#onLoadMore()
             */
            @Override
            public void onLoadMore() {
                nextPage();
            }
        });
        mainLayout.addView(messageView);
    }

    private void InitData() {
        findViewById(R.id.back_layout).setOnClickListener(clickListener);
        // Read before the cache file is deleted below; once it is deleted, only the static field
        // can restore the list on a later open.
        ArrayList<SwapInfo> infos = getMessage();
        if (infos != null) {
            messageView.setData(infos);
        }
        ImageView bgView = (ImageView) findViewById(R.id.bg);
        AsyncLoadImage.getInstance(mSelfAct).setHeadBg(bgView);
        // Same cleanup as finish: unread counter set to zero, cache file removed, mark-read
        // request sent.
        PersistenceDataUtil.setMessageSwapUnread(this, 0);
        String cachePath = UriConfig.getMessageSwapPath(App.getInstance().myUserInfo.uid);
        File f = new File(cachePath);
        FileUtil.deleteFile(f);
        // markRead only sends when connected and the list is non-empty, so here it depends on
        // swaps loaded from memory or the cache.
        markRead();
        try {
            NotificationManager mNotify = (NotificationManager) App.getInstance().getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // Failures to cancel are only printed, and the screen keeps loading.
            mNotify.cancel(9528);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Needed because InitIntent reads the extras through getIntent(), so the new intent must
        // replace the old one first.
        setIntent(intent);
        InitIntent(getIntent());
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish() {
        PersistenceDataUtil.setMessageSwapUnread(this, 0);
        String cachePath = UriConfig.getMessageSwapPath(App.getInstance().myUserInfo.uid);
        File f = new File(cachePath);
        FileUtil.deleteFile(f);
        markRead();
        super.finish();
        Intent intent = new Intent(this, MainActivity.class);
        // The main screen is started after this activity finishes, so leaving always lands there,
        // whatever screen launched this one.
        startActivity(intent);
    }

    private void InitIntent(Intent intent) {
        // Only a launch carrying a MESSAGE extra triggers a fresh load and cancels the
        // notification; a plain launch shows the stored list until a refresh.
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("MESSAGE") != null) {
            refresh();
            messageView.list_layout.refresh();
            try {
                NotificationManager mNotify = (NotificationManager) App.getInstance().getSystemService(
                        Context.NOTIFICATION_SERVICE);
                mNotify.cancel(9528);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void resolveResult(IQ iq) {
        if (iq instanceof MessageExchangeResult) {
            MessageExchangeResult messageExchangeResult = (MessageExchangeResult) iq;
            // Handles only replies reporting a count of 60, the count that refresh and nextPage
            // set; markRead sets no count.
            if (messageExchangeResult.count == 60) {
                if (messageExchangeResult.isSucceed()) {
                    if (messageExchangeResult.isRefresh()) {
                        PersistenceDataUtil.setMessageSwapUnread(mSelfAct, 0);
                        // A refresh turns paging back on, even if an earlier next page came back
                        // empty.
                        hasNextPage = true;
                        if (!Utils.isEmpty(messageExchangeResult.swaps)) {
                            messageInfo = messageExchangeResult.swaps;
                            messageView.setData(messageInfo);
                            // The first swap id of the new list is stored as the unread marker,
                            // then markRead sends it.
                            PersistenceDataUtil.setUnreadSwapID(mSelfAct, messageExchangeResult.swaps.get(0).id);
                            markRead();
                        }
                    } else {
                        // Next-page replies are ignored while the list is empty, since there is no
                        // last swap to match.
                        if (!Utils.isEmpty(messageView.infos)) {
                            if (!Utils.isEmpty(messageExchangeResult.swaps)) {
                                SwapInfo info = messageView.infos
                                        .get(messageView.infos.size() - 1);
                                // Appends only when the reply answers the current last swap: if
                                // the list ends with swap X and the reply's exchange_id equals X's
                                // id, the page is added; otherwise it is stale and dropped.
                                if (messageExchangeResult.exchange_id == info.getId()) {
                                    messageView.infos.addAll(messageExchangeResult.swaps);
                                    messageView.notifyDataSetChanged();
                                }
                            } else {
                                // An empty page stops nextPage from sending until the next refresh
                                // reply.
                                hasNextPage = false;
                            }
                        }
                    }
                }
                // Runs for any count-60 reply, successful or not, so the loading indicators stop
                // for each of them.
                messageView.list_layout.onRefreshComplete();
                messageView.list_layout.setMore(false);
            }
        }
    }

    public void markRead() {
        if (App.getInstance().mIsConnected) {
            if (!Utils.isEmpty(messageView.infos)) {
                MessageExchangeParams params = new MessageExchangeParams();
                params.mark_read = "true";
                // Uses the first listed swap as the mark-read point; nothing is sent when offline
                // or when the list is empty.
                params.exchange_id = messageView.infos.get(0).id;
                sendParamsMessage(params);
            }
        }
    }

    /**
     * Starts true; each refresh reply sets it to true, and a later page that comes back empty sets
     * it to false.
     */
    boolean hasNextPage = true;

    public void refresh() {
        if (App.getInstance().mIsConnected) {
            MessageExchangeParams params = new MessageExchangeParams();
            params.count = 60;
            if (messageView.isAll) {
                params.all = "true";
            }
            sendParamsMessage(params);
        }
    }

    public void nextPage() {
        if (App.getInstance().mIsConnected) {
            if (hasNextPage) {
                messageView.list_layout.setMore(true);
                MessageExchangeParams params = new MessageExchangeParams();
                // With an empty list no exchange_id is set, so the request carries only the count
                // and, if chosen, the all flag.
                if (!Utils.isEmpty(messageView.infos)) {
                    SwapInfo info = messageView.infos.get(messageView.infos.size() - 1);
                    // The last listed swap's id is the cursor for the following page;
                    // resolveResult checks the reply against the same item.
                    params.exchange_id = info.id;
                }
                if (messageView.isAll) {
                    params.all = "true";
                }
                params.count = 60;
                sendParamsMessage(params);
            }
        }
    }

    /* -------listioner------ */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == findViewById(R.id.back_layout)) {
                finish();
            }
        }
    };

    /**
     * @return the swaps held in memory, or else those cached on disk for the current user
     */
    public ArrayList<SwapInfo> getMessage() {
        if (messageInfo != null) {
            return messageInfo;
        } else {
            String cachePath = UriConfig.getMessageSwapPath(App.getInstance().myUserInfo.uid);
            // The cast is unchecked, and whatever readObject returns is passed on unchanged;
            // InitData skips a null result.
            Object obj = ObjectIO.readObject(cachePath);
            return (ArrayList<SwapInfo>) obj;
        }
    }

    @Override
    protected void hasBindActivity() {
        // Loads the first page whenever the base class calls this hook, with the all flag if the
        // user has already chosen it.
        refresh();
    }
}
