/*
 * Shows a user's photos in a pull-to-refresh list, grouped by calendar day into rows of one date
 * cell followed by three square thumbnails. Only the signed-in user's own album gets data: it is
 * first read from ImDao, then replaced by server pages of 60 that arrive through resolveResult.
 * convertData turns the exchanges list into the flat slot list named data, which the adapter reads
 * four slots per row. A long press asks to confirm a delete; a successful reply removes the local
 * record and reloads. On destroy, the user's stored media list is overwritten with the current
 * one.
 */
package com.melvonix.exchange.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.db.ImDao;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos.params.MediaManageParams;
import com.melvonix.exchange.pojos.params.UserMediasParams;
import com.melvonix.exchange.result.MediaManageResult;
import com.melvonix.exchange.pojos.UserInfo;
import com.melvonix.exchange.result.UserMediasResult;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.Log;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.view.PullDownListView;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class MyPhotoActvity extends BaseActivity {
    public static final String TAG = MyPhotoActvity.class.getSimpleName();
    private UserInfo userInfo;
    private TextView title;
    private ImageView action_image, action_image2;
    private PullDownListView list_layout;

    private ProgressDialog waittingDialog;
    /**
     * Photos in display order; every non-negative value in data is an index into this list. It
     * stays null for users other than the signed-in one.
     */
    private List<MediaInfo> exchanges;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_album);
        // Only the UID extra is read; the user record itself is looked up locally, not passed in
        // the intent.
        String uid = getIntent().getExtras().getString("UID");
        this.userInfo = ImDao.getInstance(mSelfAct).getUserInfo(uid);

        // With no matching local user, the views are never set up, so userInfo can be null later
        // in onDestroy.
        if (userInfo == null) {
            CMessage.Show(this.mSelfAct, "错误的用户信息");
            finish();
        } else {
            InitView();
            InitData();
        }
    }

    private void InitView() {
        title = (TextView) this.findViewById(R.id.title_text);
        title.setText("我的照片");

        action_image = (ImageView) this.findViewById(R.id.action_img);
        action_image2 = (ImageView) this.findViewById(R.id.action_img2);

        // Only the owner of the album gets the camera action that opens IssueActivity; for anyone
        // else the action area is hidden but keeps its space.
        if (this.userInfo.uid.equals(App.getInstance().myUserInfo.uid)) {
            action_image.setImageResource(R.drawable.ab_icon_camera_plus);
            this.findViewById(R.id.action_layout).setOnClickListener(clickListener);
        } else {
            this.findViewById(R.id.action_layout).setVisibility(View.INVISIBLE);
        }

        // The pull-down list is built in code and inserted as the first child of grid_layout,
        // ahead of the views declared in the layout.
        list_layout = new PullDownListView(this.mSelfAct);
        list_layout.setRefreshListioner(new PullDownListView.OnRefreshListioner() {
            @Override
            public void onRefresh() {
                refresh();
            }

            @Override
            public void onLoadMore() {
                nextPage();
            }
        });

        ListView listView = list_layout.mListView;
        listView.setSelector(R.drawable.transblock);
        listView.setAdapter(adpater);
        LinearLayout gridLayout = (LinearLayout) this.findViewById(R.id.grid_layout);
        gridLayout.addView(list_layout, 0);

        // One spinner dialog serves the whole screen: removeImage shows it, and the result
        // handlers dismiss it.
        waittingDialog = new ProgressDialog(this);
        waittingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waittingDialog.setIndeterminate(false);
        waittingDialog.setCancelable(true);
    }

    private void InitData() {
        this.findViewById(R.id.back_layout).setOnClickListener(clickListener);
        // Cached photos are loaded only for the signed-in user, so other users start with an empty
        // grid until convertData pads nothing.
        if (this.userInfo.uid.equals(App.getInstance().myUserInfo.uid)) {
            this.exchanges = ImDao.getInstance(mSelfAct).getMyImageExchange();
        }
        this.convertData();
        ImageView bgView = (ImageView) this.findViewById(R.id.bg);
        AsyncLoadImage.getInstance(mSelfAct).setHeadBg(bgView);

    }

    // Each row holds 4 slots: a date header slot followed by 3 image slots; -1 marks an empty slot
    private void convertData() {
        // Worked example with dates A, A, B gives [0,0,1,-1, 2,2,-1,-1]: row one is header 0 with
        // photos 0 and 1, row two is header 2 with photo 2. Four photos on one day give [0,0,1,2,
        // -1,3,-1,-1].
        data.clear();
        int index = 0;
        String uDate = "";
        if (this.exchanges != null) {
            for (MediaInfo info : this.exchanges) {

                // A new day first pads the current row with -1 so that the day's header always
                // starts a fresh row; the header slot stores the index of the day's first photo.
                if (!Utils.timeToString(info.date, "yyyy-MM-dd", false).equals(uDate)) {
                    if (data.size() % 4 != 0) {
                        int size = 4 - (data.size()) % 4;
                        for (int i = 0; i < size; i++) {
                            data.add(-1);
                        }
                    }
                    data.add(index);
                }

                // A same-day photo that would land in slot 0 of a row gets a -1 header placed
                // before it, so the row carries no date label.
                if (data.size() % 4 == 0) {
                    data.add(-1);
                }
                data.add(index);
                index++;
                uDate = Utils.timeToString(info.date, "yyyy-MM-dd", false);
            }
        }

        // The final padding keeps data.size() a multiple of 4, which getCount and getView rely on
        // when they read position * 4 + 3.
        if (data.size() % 4 != 0) {
            int size = 4 - (data.size()) % 4;
            for (int i = 0; i < size; i++) {
                data.add(-1);
            }
        }


        this.adpater.notifyDataSetChanged();
    }

    @Override
    protected void hasBindActivity() {
        super.hasBindActivity();
        // The first server request is sent here, after the base class's hook, not from onCreate.
        this.refresh();
    }

    @Override
    public void resolveResult(IQ iq) {

        if (iq instanceof UserMediasResult) {
            UserMediasResult medias = (UserMediasResult) iq;
            // Results for other users are ignored, and so is their progress state.
            if (userInfo.uid.equals(medias.uid)) {
                if (medias.result == 1) {
                    // A positive max_media_id marks a follow-up page. An empty page means there is
                    // nothing more to load, so loading stops without touching the list.
                    if (medias.max_media_id > 0) {
                        if (Utils.isEmpty(medias.info.medias)) {
                            list_layout.onRefreshComplete();
                            list_layout.setMore(false);
                            waittingDialog.dismiss();
                            return;
                        } else {
                            if (!Utils.isEmpty(exchanges)) {
                                // New items are appended only if the page continues from the last
                                // photo held; the merged list then replaces the page so the type 0
                                // branch below keeps every photo.
                                if (medias.max_media_id == exchanges.get(exchanges.size() - 1).getMediaId()) {
                                    exchanges.addAll(medias.info.medias);
                                    medias.info.medias = exchanges;
                                }
                            }
                        }
                    }

                    // Only type 0 results replace the list, store it through addInterimMediaInfo
                    // and rebuild the grid. Other types just end the refresh.
                    if (medias.type == 0) {
                        exchanges = medias.info.medias;
                        ImDao.getInstance(mSelfAct).addInterimMediaInfo(exchanges);
                        this.convertData();
                    }
                    list_layout.onRefreshComplete();
                    list_layout.setMore(false);
                    waittingDialog.dismiss();
                } else {
                    list_layout.onRefreshComplete();
                    list_layout.setMore(false);
                    waittingDialog.dismiss();
                }
            }
        } else if (iq instanceof MediaManageResult) {
            MediaManageResult image = (MediaManageResult) iq;
            if (image != null && image.result == 1) {
                Log.d(TAG, "删除成功");
                // removeId holds the id sent by the latest removeImage call, so the local delete
                // matches that request.
                ImDao.getInstance(mSelfAct).deleteMediaInfo(this.removeId);
                refresh();
            } else {
                Log.d(TAG, "删除失败");
                waittingDialog.dismiss();
            }
        }
    }

    private void refresh() {
        // Requests go out only for the signed-in user's own album. With no max_media_id set, the
        // reply is handled as a first page.
        if (userInfo.uid.equals(App.getInstance().myUserInfo.uid)) {
            UserMediasParams params = new UserMediasParams();
            params.uid = this.userInfo.uid;
            params.type = 51;
            params.album = 0;
            params.count = 60;
            sendParamsMessage(params);
        }
    }

    private void nextPage() {

        // A size that is a multiple of 60 means every page so far came back full, so another may
        // exist. A shorter list means the last page has been reached.
        if (!Utils.isEmpty(this.exchanges) && this.exchanges.size() % 60 == 0 && userInfo.uid.equals(App.getInstance().myUserInfo.uid)) {
            list_layout.setMore(true);
            UserMediasParams params = new UserMediasParams();
            params.uid = this.userInfo.uid;
            params.type = 51;
            params.album = 0;
            params.count = 60;
            // The last photo's id is sent as the paging cursor; resolveResult checks it against
            // that photo's getMediaId() to decide whether to merge.
            params.max_media_id = this.exchanges.get(this.exchanges.size() - 1).id;
            sendParamsMessage(params);
        }

    }

    /**
     * Flat slot list built by convertData: four entries per row, where -1 is empty and anything
     * else indexes exchanges.
     */
    private List<Integer> data = new ArrayList<Integer>();
    BaseAdapter adpater = new BaseAdapter() {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView dayText, monthText, weekdayText;
            ImageView img[] = new ImageView[3];
            ImageView editImg[] = new ImageView[3];
            // Thumbnail edge is the screen width minus the dipTopx value for 32+16+46, split three
            // ways. For example, 1080 px with a 282 px margin gives (1080 - 282) / 3 = 266 px.
            int width = (Utils.getWidthPixels(mSelfAct) - Utils.dipTopx(mSelfAct, (32 + 16 + 46))) / 3;
            View layout = null;
            if (convertView == null) {
                layout = LayoutInflater.from(mSelfAct).inflate(R.layout.album_item, null);
            } else {
                layout = convertView;
            }

            dayText = (TextView) layout.findViewById(R.id.time01);
            monthText = (TextView) layout.findViewById(R.id.time02);
            weekdayText = (TextView) layout.findViewById(R.id.time03);

            img[0] = (ImageView) layout.findViewById(R.id.img01);
            img[1] = (ImageView) layout.findViewById(R.id.img02);
            img[2] = (ImageView) layout.findViewById(R.id.img03);

            editImg[0] = (ImageView) layout.findViewById(R.id.img01_edit);
            editImg[1] = (ImageView) layout.findViewById(R.id.img02_edit);
            editImg[2] = (ImageView) layout.findViewById(R.id.img03_edit);


            // Sizes are set only on freshly inflated rows; recycled rows keep the params they were
            // given.
            if (convertView == null) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
                img[0].setLayoutParams(params);
                img[1].setLayoutParams(params);
                img[2].setLayoutParams(params);
                editImg[0].setLayoutParams(params);
                editImg[1].setLayoutParams(params);
                editImg[2].setLayoutParams(params);
            }

            int padding = 0;
            // The last row gets 26 of bottom padding. Rows that start a day get 26 on top,
            // continuation rows get 8.
            if (position == this.getCount() - 1) {
                padding = Utils.dipTopx(mSelfAct, 26);
            }

            if (data.get(position * 4) >= 0) {
                layout.setPadding(0, Utils.dipTopx(mSelfAct, 26), Utils.dipTopx(mSelfAct, 0), padding);
            } else {
                layout.setPadding(0, Utils.dipTopx(mSelfAct, 8), Utils.dipTopx(mSelfAct, 0), padding);
            }

            int[] indexs = new int[]{data.get(position * 4), data.get(position * 4 + 1), data.get(position * 4 + 2), data.get(position * 4 + 3)};


            if (indexs[0] >= 0) {
                MediaInfo info = exchanges.get(indexs[0]);
                // When isYeaterday returns 1, day, month and weekday are shown; otherwise only the
                // day text is shown, formatted with the true flag.
                int isYeaterday = Utils.isYeaterday(info.date);
                if (isYeaterday == 1) {
                    dayText.setText(Utils.timeToString(info.date, "dd", false));
                    monthText.setText(Utils.timeToString(info.date, "MM月", false));
                    weekdayText.setText(Utils.timeToString(info.date, "E", false));
                    monthText.setVisibility(View.VISIBLE);
                    weekdayText.setVisibility(View.VISIBLE);
                } else {
                    dayText.setText(Utils.timeToString(info.date, "dd", true));
                    monthText.setVisibility(View.GONE);
                    weekdayText.setVisibility(View.GONE);
                }

                layout.findViewById(R.id.time).setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the date column's width, so thumbnails line up
                // across rows.
                layout.findViewById(R.id.time).setVisibility(View.INVISIBLE);
            }

            for (int i = 1; i < 4; i++) {
                if (indexs[i] >= 0) {
                    MediaInfo info = exchanges.get(indexs[i]);
                    String loadUrl = info.getThumbnailPath();
                    AsyncLoadImage.getInstance(mSelfAct).loadImageSquare(img[i - 1], loadUrl, UriConfig.getThumbnaiSavePath(info.id), width);
                    img[i - 1].setVisibility(View.VISIBLE);
                    // The tag is the photo's index in exchanges; both listeners read it back to
                    // find the photo.
                    img[i - 1].setTag(indexs[i]);
                    img[i - 1].setOnClickListener(clickListener);
                    img[i - 1].setOnLongClickListener(mOnLongClickListener);
                } else {
                    img[i - 1].setVisibility(View.INVISIBLE);
                    // Empty slots hide the image and its edit overlay; filled slots leave the
                    // overlay's visibility as it was.
                    editImg[i - 1].setVisibility(View.INVISIBLE);
                }
            }

            return layout;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public int getCount() {
            if (data.size() > 0) {
                // The empty-album hint is toggled here, so it follows every notifyDataSetChanged.
                MyPhotoActvity.this.findViewById(R.id.album_hint2).setVisibility(View.INVISIBLE);
            } else {
                MyPhotoActvity.this.findViewById(R.id.album_hint2).setVisibility(View.VISIBLE);
            }
            // Each row covers four slots of data; convertData pads data so this division leaves no
            // remainder.
            return data.size() / 4;
        }
    };
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Header views are told apart by identity against findViewById. Any other view
            // reaching this point is a thumbnail carrying an Integer tag.
            if (v == MyPhotoActvity.this.findViewById(R.id.action_layout)) {

                Intent intent = new Intent(MyPhotoActvity.this, IssueActivity.class);
                startActivityForResult(intent, 1004);
                return;
            } else if (v == MyPhotoActvity.this.findViewById(R.id.action_layout2)) {
                return;
            } else if (v == MyPhotoActvity.this.findViewById(R.id.back_layout)) {
                finish();
                return;
            }

            int tag = (Integer) v.getTag();

            // Every photo path is passed along with the tapped index, so the browser can page
            // through the whole album starting at that photo.
            ArrayList<String> paths = new ArrayList<String>();
            for (MediaInfo info : exchanges) {
                paths.add(info.path);
            }

            Intent intent = new Intent(MyPhotoActvity.this, ImageBrowserActivity.class);
            intent.putExtra("currentItem", tag);
            intent.putExtra("TITLE_DETAILED", true);
            intent.putExtra("PATHS", paths);
            startActivity(intent);
            overridePendingTransition(R.anim.act_in, R.anim.act_null);
        }
    };
    private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {

            // The index is captured when the press happens, and exchanges is read again only when
            // the user confirms.
            final int tag = (Integer) view.getTag();

            AlertDialog.Builder builder = new AlertDialog.Builder(mSelfAct);
            builder.setMessage("确定要删除这张照片？");
            builder.setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            removeImage(exchanges.get(tag).id);
                        }
                    });

            builder.setNegativeButton("不",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });

            builder.create().show();

            // The long press is consumed, so the click listener does not run on release.
            return true;
        }
    };


    /**
     * Id of the latest delete request, read when its MediaManageResult arrives; a newer request
     * before the reply replaces it.
     */
    String removeId;

    private void removeImage(String id) {

        removeId = id;

        waittingDialog.setMessage("正在删除,稍等...");
        waittingDialog.show();

        MediaManageParams params = new MediaManageParams();
        params.action = "delete";
        params.ids = id;

        this.sendParamsMessage(params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reload happens when the returned result code is 1004, whatever the request code; both
        // the server request and the list's refresh state are restarted.
        if (resultCode == 1004) {
            refresh();
            list_layout.refresh();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The userInfo null check covers the early finish in onCreate. The stored list is replaced
        // only while connected and only for the signed-in user's own album.
        if (App.getInstance().mIsConnected && userInfo != null && userInfo.uid.equals(App.getInstance().myUserInfo.uid)) {
            ImDao.getInstance(mSelfAct).deleteMyImageExchange();
            ImDao.getInstance(mSelfAct).addMediaInfo(exchanges);
        }
    }
}
