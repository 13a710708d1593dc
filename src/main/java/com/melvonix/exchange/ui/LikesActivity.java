/*
 * Shows the users who liked one media item, whose id arrives in the IMAGE_ID extra, and lets the
 * viewer open each user's profile or a chat with them. Pull-to-refresh calls refresh for page 0,
 * and load-more calls nextPage; each sends a MediaLikeParams request for 60 entries. Replies come
 * back through resolveResult, which replaces the list for page 0 and appends later pages. The page
 * number is never stored: it is always derived from the list size divided by 60, so the size of
 * messageInfos acts as the paging cursor.
 */
package com.melvonix.exchange.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.pojos.MessageInfo;
import com.melvonix.exchange.pojos.params.MediaLikeParams;
import com.melvonix.exchange.result.MediaLikeResult;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.view.MessageView;
import com.melvonix.exchange.view.PullDownListView;

import org.jivesoftware.smack.packet.IQ;

public class LikesActivity extends BaseActivity {
    /**
     * Extra key the caller must set; without a non-empty value the screen shows an error message
     * through CMessage and closes at once.
     */
    public static final String IMAGE_ID = "IMAGE_ID";
    private static final String TAG = LikesActivity.class.getSimpleName();
    private String imageId;
    private MessageView messageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_message);
        if (getIntent().getExtras() != null) {
            imageId = getIntent().getExtras().getString(IMAGE_ID);
        }

        // A missing or empty id ends the activity before any view is built, so the list and its
        // listeners are never set up.
        if (Utils.isEmpty(imageId)) {
            CMessage.Show(mSelfAct, "数据错误");
            finish();
        } else {
            InitView();
            InitData();
        }
    }

    @Override
    protected void hasBindActivity() {
        // Requests the first page whenever the base class calls this hook.
        refresh();
    }

    private void InitView() {
        findViewById(R.id.action_layout).setVisibility(View.INVISIBLE);
        RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.list_layou);
        messageView = new MessageView(mSelfAct);
        messageView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                String[] msg = new String[] { "查看资料", "聊天" };
                AlertDialog.Builder builder = new AlertDialog.Builder(mSelfAct);
                builder.setItems(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The entry is looked up when an option is picked, not when the row was
                        // tapped, so it reflects the list contents at that moment.
                        MessageInfo messageInfo = messageView.messageInfos.get(position);
                        if (which == 0) {
                            // Tapping one's own entry opens the edit screen instead of the profile
                            // screen, and passes no extras.
                            if (App.getInstance().myUserInfo.uid.equals(messageInfo.uid)) {
                                Intent intent = new Intent(mSelfAct, UserEditActivity.class);
                                mSelfAct.startActivity(intent);
                            } else {
                                Intent intent = new Intent(mSelfAct, UserActivity.class);
                                intent.putExtra("UID", messageInfo.uid);
                                intent.putExtra("IMAGE_ID", imageId);
                                mSelfAct.startActivity(intent);
                            }
                        }
                        if (which == 1) {
                            Intent intent = new Intent(mSelfAct, ChatActivity.class);
                            intent.putExtra("IMAGE_ID", imageId);
                            intent.putExtra("UID", messageInfo.uid);
                            intent.putExtra("overt", true);
                            startActivity(intent);
                        }
                    }
                });
                builder.create().show();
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
        ((TextView) findViewById(R.id.title_text)).setText("喜欢");
        ImageView bgView = (ImageView) findViewById(R.id.bg);
        AsyncLoadImage.getInstance(mSelfAct).setHeadBg(bgView);
    }

    public void refresh() {
        // When not connected nothing is sent, so resolveResult never runs and a pull-down started
        // by the user is not completed by this class.
        if (App.getInstance().mIsConnected) {
            MediaLikeParams params = new MediaLikeParams();
            params.media_id = imageId;
            params.count = 60;
            sendParamsMessage(params);
        }

    }

    public void nextPage() {
        // Only a full last page of 60 can be followed by another one
        if (messageView.messageInfos.size() % 60 == 0) {
            messageView.list_layout.setMore(true);
            MediaLikeParams params = new MediaLikeParams();
            params.media_id = imageId;
            params.count = 60;
            // Page index from list size: with 120 entries, 120 % 60 is 0 and page 2 is asked for;
            // with 75 entries the check fails and nothing is sent. An empty list also passes the
            // check and asks for page 0, which resolveResult treats as a full reload.
            params.page = messageView.messageInfos.size() / 60;
            sendParamsMessage(params);
        }

    }

    @Override
    public void resolveResult(IQ iq) {
        if (iq instanceof MediaLikeResult) {
            MediaLikeResult likes = (MediaLikeResult) iq;
            // Replies for another media id are ignored entirely, including the indicator reset
            // below.
            if (!Utils.isEmpty(likes.media_id) && imageId.equals(likes.media_id)) {
                if (likes.result == 1) {
                    if (likes.page == 0) {
                        messageView.setData(likes.info);
                    } else {
                        // Appends only if the page still follows the current list: with 60 entries
                        // a page-1 reply is added, but a repeat of that reply arrives when the
                        // size is 120, gives 2, and is dropped.
                        if (messageView.messageInfos.size() / 60 == likes.page) {
                            messageView.messageInfos.addAll(likes.info);
                            messageView.notifyDataSetChanged();
                        }
                    }
                }
                // Runs for failed results too, so the refresh and load-more indicators stop
                // whatever the outcome.
                messageView.list_layout.onRefreshComplete();
                messageView.list_layout.setMore(false);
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
}
