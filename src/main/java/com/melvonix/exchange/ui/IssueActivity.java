/*
 * Composes and submits a post from a media item passed in the launching intent: a text note,
 * photo, video, voice clip, or a music, movie or book entry. onCreate reads the extras, InitView
 * adapts the title, hint and visible controls to media_type, and InitData loads the preview image
 * and wires the listeners. The action button runs uploadImage, which moves upload() onto a worker
 * thread and uses the volatile result and uploading fields with the dialogShowing runnable to
 * either finish with RESULT_CODE or report failure. Holding voice_text records a voice note
 * through SoundMeter, with the UI thread and a recording thread sharing flag and startVoiceT under
 * the activity's monitor.
 */
package com.melvonix.exchange.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.db.PlaceDao;
import com.melvonix.exchange.lbs.MLocation;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos.UserInfo;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.HttpUtil;
import com.melvonix.exchange.utils.ImageUtils;
import com.melvonix.exchange.utils.Log;
import com.melvonix.exchange.utils.MediaPlayerUtil;
import com.melvonix.exchange.utils.SoundMeter;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.xml.BllUpload_v2;
import com.yixia.camera.demo.ui.record.DraftActivity;
import com.yixia.camera.demo.ui.record.VideoPlayerActivity;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class IssueActivity extends BaseActivity {

    /**
     * Created when the activity instance is built on the main thread, so every runnable posted
     * through it (dialogShowing, mrecorderTask, mPollTask) runs on the main thread, even when
     * posted from a worker thread.
     */
    private Handler mHandler = new Handler();

    private static final String TAG = IssueActivity.class.getSimpleName();

    /**
     * Intent extra keys read in onCreate; HIDE_ADDRESS defaults to false when absent.
     */
    public static final String MEDIA_INFO = "MEDIA_INFO";

    public static final String VIDEO_PATH = "VIDEO_PATH";
    public static final String VIDEO_IMG = "VIDEO_IMG";
    public static final String HIDE_ADDRESS = "HIDE_ADDRESS";

    /**
     * Set as the activity result, with an empty intent, just before finishing after a successful
     * upload.
     */
    public static final int RESULT_CODE = 0x3f5;

    private MediaInfo mediaInfo;

    private EditText edit_text;

    private TextView plact_text, voice_text, action_text;
    private ImageView recorder_img, img_voice;

    private ProgressDialog waittingDialog;

    /**
     * Starts as the launching intent's data URI. loadDoubanImg replaces it with the downloaded
     * file's URI, and upload() re-encodes whatever it holds into a temporary JPEG when videoImg is
     * empty.
     */
    private Uri imgUri;
    private String videoImg, videoPath;
    private Bitmap cameraBitmap;
    private ImageView img_content;

    private boolean isHideAddress;
    /**
     * Place label shown after the fixed prefix in plact_text. It defaults to the last stored city,
     * can be edited through the place dialog, and upload() cuts it to 10 characters.
     */
    private String palce_str;

    /**
     * vPath is the file of the recording in progress; voicePath is only set once a recording is
     * accepted, and only then is it sent as path_voice. flag becomes true when the finger is
     * lifted, so a recording thread that starts late stops itself.
     */
    private String vPath, voicePath;
    private boolean flag;

    private TextView recorder_text;
    /**
     * startVoiceT stays 0 until the recording thread has actually started the meter; the touch-up
     * handler reads 0 as "never started".
     */
    private long startVoiceT, endVoiceT;
    private SoundMeter mSensor;
    private final static int POLL_INTERVAL = 100;
    /**
     * Last touch Y relative to voice_text. A negative value means the finger has slid above the
     * view's top edge, which both mPollTask and the release handler treat as cancel.
     */
    private int touchY;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_issue);

        // With no extras at all, the activity shows an error toast and finishes without building
        // any views.
        if (getIntent().getExtras() == null) {
            CMessage.Show(mSelfAct, "数据错误");
            finish();
        } else {
            mediaInfo = (MediaInfo) getIntent().getExtras()
                    .getSerializable(MEDIA_INFO);
            imgUri = getIntent().getData();
            isHideAddress = getIntent().getExtras()
                    .getBoolean(HIDE_ADDRESS);
            videoImg = getIntent().getExtras().getString(VIDEO_IMG);
            videoPath = getIntent().getExtras().getString(VIDEO_PATH);

            // InitView must run first, because InitData uses voice_text, plact_text and
            // action_text, which are assigned there.
            InitView();
            InitData();
        }
    }

    private void InitView() {
        // One dialog serves both the image download and the upload; uploadImage makes it
        // non-cancelable before showing it.
        waittingDialog = new ProgressDialog(this);
        waittingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waittingDialog.setIndeterminate(false);
        waittingDialog.setCancelable(true);

        edit_text = (EditText) findViewById(R.id.edit_text);
        plact_text = (TextView) findViewById(R.id.plact_text);
        voice_text = (TextView) findViewById(R.id.voice_text);
        action_text = (TextView) findViewById(R.id.action_text);

        // A null last location gives an empty place, so the label shows only the prefix and
        // suffix.
        MLocation uLocation = PlaceDao.getInstance(mSelfAct).getLastLocation();
        if (uLocation != null) {
            palce_str = uLocation.City;
        } else {
            palce_str = "";
        }
        plact_text.setText("我在" + palce_str + "...");

        TextView title_time = (TextView) findViewById(R.id.title_time);
        TextView title_content = (TextView) findViewById(R.id.title_content);
        title_time.setText(Utils.timeToString(System.currentTimeMillis(),
                "yyyy年MM月dd日", false));

        // The press-and-hold voice recorder is only offered on square photo posts.
        if (mediaInfo.media_type == MediaInfo.TYPE_IMG
                && mediaInfo.post_type.equals("square")) {
            voice_text.setVisibility(View.VISIBLE);
        }

        if (mediaInfo.media_type == MediaInfo.TYPE_VIDEO) {
            findViewById(R.id.img_video).setVisibility(View.VISIBLE);
            findViewById(R.id.action_layout2).setVisibility(View.VISIBLE);
        }

        if (mediaInfo.media_type == MediaInfo.TYPE_MUSIC
                || mediaInfo.media_type == MediaInfo.TYPE_MOVIE
                || mediaInfo.media_type == MediaInfo.TYPE_BOOK) {
            // Music, movie and book entries are titled "author - title"; for example, author "A"
            // and title "B" give "A - B". The switch below sets no title for these types, so this
            // text stays.
            title_content.setText(new StringBuilder().append(mediaInfo.author)
                    .append(" - ").append(mediaInfo.title).toString());
        }

        // Hiding the label also makes upload() leave out location, lon, lat and city.
        if (isHideAddress) {
            plact_text.setVisibility(View.GONE);
        }

        // Runs after the assignment above and overwrites title_content for photo, video, voice and
        // text posts. A type not listed keeps the layout's defaults.
        switch (mediaInfo.media_type) {
        case MediaInfo.TYPE_IMG:
            title_content.setText("照片");
            edit_text.setHint("发表一下评价");
            break;
        case MediaInfo.TYPE_VIDEO:
            title_content.setText("短视频");
            edit_text.setHint("发表一下评价");
            break;
        case MediaInfo.TYPE_VOICE:
            title_content.setText("语音");
            edit_text.setHint("发表一下评价");
            break;
        case MediaInfo.TYPE_MUSIC:
            edit_text.setHint("这音乐感觉如何？");
            break;
        case MediaInfo.TYPE_MOVIE:
            edit_text.setHint("这电影感觉如何？");
            break;
        case MediaInfo.TYPE_BOOK:
            edit_text.setHint("这本书感觉如何？");
            break;
        case MediaInfo.TYPE_TEXT:
            title_content.setText("想法");
            edit_text.setHint("您在想什么？");
            break;
        }
    }

    /**
     * Picks the preview in this order: download of the douban_img URL, then a rounded portrait for
     * text posts, then the bitmap decoded from imgUri. It then enables the action button.
     */
    private void InitData() {
        findViewById(R.id.back_layout).setOnClickListener(clickListener);
        findViewById(R.id.action_layout).setOnClickListener(clickListener);
        findViewById(R.id.action_layout2).setOnClickListener(clickListener);
        plact_text.setOnClickListener(clickListener);

        img_content = (ImageView) findViewById(R.id.img_content);
        img_content.setOnClickListener(clickListener);

        img_voice = (ImageView) findViewById(R.id.img_voice);
        recorder_img = (ImageView) findViewById(R.id.recorder_img);
        recorder_text = (TextView) findViewById(R.id.recorder_text);
        mSensor = new SoundMeter();
        voice_text.setOnTouchListener(touchListener);
        findViewById(R.id.voice_layout).setOnClickListener(clickListener);
        findViewById(R.id.voice_close).setOnClickListener(clickListener);

        if (!Utils.isEmpty(mediaInfo.douban_img)) {
            // Runs in the background, so cameraBitmap stays null until the download finishes;
            // uploadImage checks for that.
            loadDoubanImg();
        } else if (mediaInfo.media_type == MediaInfo.TYPE_TEXT) {
            View img_layout = findViewById(R.id.img_layout);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) img_layout
                    .getLayoutParams();
            // Text posts shrink the image box to a 48 dp square to fit the user's avatar.
            params.width = Utils.dipTopx(mSelfAct, 48);
            params.height = Utils.dipTopx(mSelfAct, 48);
            img_layout.setLayoutParams(params);
            UserInfo userInfo = App.getInstance().myUserInfo;
            if (userInfo != null && !Utils.isEmpty(userInfo.getPortraitThumbnail())) {
                String url = userInfo.getPortraitThumbnail();
                // The cache file name comes from getPortraitDefault, while the URL that is fetched
                // is the thumbnail.
                String filePath = UriConfig.getThumbnaiSavePath(userInfo
                        .getPortraitDefault());
                AsyncLoadImage.getInstance(mSelfAct).loadImageRounded(
                        img_content, url, filePath,
                        Utils.dipTopx(mSelfAct, 48), true);
            } else if (userInfo != null && userInfo.sex == 1) {
                img_content.setImageResource(R.drawable.miss_image);
            } else {
                img_content.setImageResource(R.drawable.mr_image);
            }
            
        } else {
            // Passes a fixed 128 * 1024 = 131072 bound to ImageUtils.getBitmap. If decoding fails,
            // the toast, finish and return skip the listener setup below.
            cameraBitmap = ImageUtils.getBitmap(mSelfAct, imgUri,
                    128 * 1024);
            if (cameraBitmap == null) {
                CMessage.Show(mSelfAct, "无法生成图片");
                finish();
                return;
            } else {
                // Crops the bitmap to a square whose side is 62 dp in pixels.
                cameraBitmap = ImageUtils.getSquareBitmap(
                        cameraBitmap, Utils.dipTopx(mSelfAct, 62), true);
                img_content
                        .setImageBitmap(cameraBitmap);
            }
            
        }
        
        findViewById(R.id.action_layout).setVisibility(View.VISIBLE);
        // Square and text posts require a description, so the action text starts dim (0xa0ffeeee),
        // turns white once any text is typed, and becomes 0xffffa49f if the field is emptied
        // again.
        if (mediaInfo.post_type.equals("square")
                || mediaInfo.media_type == MediaInfo.TYPE_TEXT) {
            action_text.setTextColor(0xa0ffeeee);
            edit_text.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence arg0, int arg1,
                        int arg2, int arg3) {
                    if (edit_text.getText().toString().length() > 0) {
                        action_text.setTextColor(getResources().getColor(
                                R.color.text_white));
                    } else {
                        action_text.setTextColor(0xffffa49f);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1,
                        int arg2, int arg3) {
                }

                @Override
                public void afterTextChanged(Editable arg0) {
                }
            });
        }
    }

    /**
     * Downloads the image at mediaInfo.douban_img to a file named by the URL's hashCode, so the
     * same URL always maps to the same file; a hash of -12345 gives "-12345.jpg" in the interim
     * directory. On success the bitmap becomes both the preview and the upload source.
     */
    public void loadDoubanImg() {
        final String url = mediaInfo.douban_img;
        final String filePath = new StringBuilder()
                .append(UriConfig.getInterimSavePath())
                .append(String.valueOf(url.hashCode())).append(".jpg")
                .toString();

        new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                boolean ok = false;
                if (HttpUtil.downFile(mSelfAct, url, filePath)) {
                    // This bound is dipTopx(128) * 1024, so it scales with screen density, unlike
                    // the fixed 128 * 1024 used in InitData.
                    cameraBitmap = ImageUtils.getBitmap(filePath,
                            Utils.dipTopx(mSelfAct, 128) * 1024);
                    // Runs on a background thread and writes the cameraBitmap field, which
                    // onPostExecute then reads on the UI thread.
                    cameraBitmap = ImageUtils.getSquareBitmap(
                            cameraBitmap, Utils.dipTopx(mSelfAct, 62), true);
                    ok = true;
                }
                return ok;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Dismisses the spinner that uploadImage shows before calling this method; when
                // called from InitData the dialog was never shown.
                waittingDialog.dismiss();
                if (result && cameraBitmap != null) {
                    // From here on upload() re-encodes the downloaded file rather than the
                    // intent's data URI.
                    imgUri = Uri.fromFile(new File(filePath));
                    img_content.setImageBitmap(cameraBitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Checks in order: server connection, a pending douban_img download, a required description,
     * and only then starts the upload.
     */
    private void uploadImage() {
        // When not connected, it shows a toast and does nothing else.
        if (!App.getInstance().mIsConnected) {
            CMessage.Show(mSelfAct, "正在连接服务器");
            return;
        }

 else {
            // The preview is not ready yet, so it starts the download under a blocking spinner and
            // returns. Nothing is uploaded until the user presses the action again.
            if (cameraBitmap == null && !Utils.isEmpty(mediaInfo.douban_img)) {
                waittingDialog.setCancelable(false);
                waittingDialog.setMessage("正在加载图片");
                waittingDialog.show();
                loadDoubanImg();
                return;
            }

            // Square and text posts with an empty description are refused; focus moves to the text
            // field and the soft keyboard is toggled.
            if ((mediaInfo.media_type == MediaInfo.TYPE_TEXT || mediaInfo.post_type
                    .equals("square"))
                    && Utils.isEmpty(edit_text.getText().toString())) {
                CMessage.Show(mSelfAct, "您必须填写描述");
                edit_text.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0,
                        InputMethodManager.HIDE_NOT_ALWAYS);
                return;
            }

            waittingDialog.setCancelable(false);
            waittingDialog.setMessage("正在上传");
            waittingDialog.show();
            // Two posts of dialogShowing race. The thread posts it at once when upload() returns.
            // The 30000 ms post acts as a timeout, and the thread removes it when it finishes
            // first. A timeout that fires while the upload still runs reports nothing, and the
            // thread's later post reports the upload's own result.
            uploading = true;
            new Thread() {
                @Override
                public void run() {

                    // result is written before uploading is cleared, so when dialogShowing sees
                    // uploading as false it reads the final result.
                    result = upload();
                    uploading = false;
                    mHandler.removeCallbacks(dialogShowing);
                    mHandler.postDelayed(dialogShowing, 0);
                }
            }.start();
            // removeCallbacks drops every pending instance of dialogShowing, so a timeout left
            // from an earlier press cannot stack with this one.
            mHandler.removeCallbacks(dialogShowing);
            mHandler.postDelayed(dialogShowing, 30000);
        }
    }

    volatile boolean result;
    volatile boolean uploading;
    /**
     * Does nothing while uploading is true. Otherwise it dismisses the spinner and either finishes
     * with RESULT_CODE or shows a failure toast, leaving the activity open so the user can try
     * again.
     */
    private Runnable dialogShowing = new Runnable() {
        @Override
        public void run() {
            if (uploading)
                return;
            waittingDialog.dismiss();
            if (result) {
                Intent intent = new Intent();
                setResult(RESULT_CODE, intent);
                IssueActivity.this.finish();
            } else {
                CMessage.Show(mSelfAct, "上传失败");
            }
        }
    };

    /**
     * Saves the preview image if needed, builds the request parameters and sends them through
     * BllUpload_v2. It returns true only when the response has a non-empty id and
     * Result.isSucceed(). The local result shadows the field and only tracks whether the image
     * save worked.
     */
    private boolean upload() {
        boolean succeed = true;
        String path_img = null;
        boolean result = true;
        // A videoImg path takes precedence over imgUri. With neither, no path_img is sent and
        // result stays true, so text posts continue.
        if (!Utils.isEmpty(videoImg)) {
            path_img = videoImg;
        } else if (imgUri != null) {
            // The temporary JPEG is named by the current time in the interim directory, and
            // saveBitmapPost gets a bound of 50 * 50 = 2500.
            path_img = new StringBuilder()
                    .append(UriConfig.getInterimSavePath())
                    .append(System.currentTimeMillis()).append(".jpg")
                    .toString();
            result = ImageUtils.saveBitmapPost(mSelfAct, imgUri,
                    50 * 50, path_img);
        }

        if (result) {
            // Built as a plain key=value query string in this order. The typed place and content
            // are URL-encoded.
            StringBuffer params = new StringBuffer();
            params.append("post_type=" + mediaInfo.post_type);
            params.append("&is_instant="
                    + (mediaInfo.instant ? 1 : 0));
            params.append("&media_type=" + mediaInfo.media_type);
            // Each path is added only when non-empty; voicePath is null unless a recording was
            // accepted and not closed.
            if (!Utils.isEmpty(path_img)) {
                params.append("&path_img=" + path_img);
            }
            if (!Utils.isEmpty(videoPath)) {
                params.append("&path_video=" + videoPath);
            }
            if (!Utils.isEmpty(voicePath)) {
                params.append("&path_voice=" + voicePath);
            }
            MLocation location = PlaceDao.getInstance(mSelfAct)
                    .getLastLocation();
            if (!isHideAddress) {
                // A typed or stored place wins over an address built from the location. The field
                // itself is truncated, so a 12-character label keeps its first 10 characters for
                // this and later attempts.
                if (!Utils.isEmpty(palce_str)) {
                    if (palce_str.length() > 10) {
                        palce_str = palce_str.substring(0, 10);
                    }
                    params.append("&location="
                            + HttpUtil.encodeParam(palce_str));
                } else if (location != null) {
                    params.append("&location="
                            + Utils.groupAddress(location));
                }
                // Coordinates and city are sent whenever a stored location exists, whichever place
                // text was used.
                if (location != null) {
                    params.append("&lon=" + location.Longitude);
                    params.append("&lat=" + location.Latitude);
                    params.append("&city=" + location.City);
                }
            }
            // For music, movie and book entries the typed text is stored in mediaInfo.desc, and
            // the whole media JSON becomes the content.
            if (mediaInfo.media_type == MediaInfo.TYPE_MUSIC
                    || mediaInfo.media_type == MediaInfo.TYPE_MOVIE
                    || mediaInfo.media_type == MediaInfo.TYPE_BOOK) {
                mediaInfo.desc = edit_text.getText().toString();
                String content = mediaInfo.buildMediaJSON();
                if (!Utils.isEmpty(content)) {
                    params.append("&content=" + HttpUtil.encodeParam(content));
                }
            } else {
                if (!Utils.isEmpty(edit_text.getText().toString())) {
                    params.append("&content="
                            + HttpUtil.encodeParam(edit_text.getText().toString()));
                }
            }

            BllUpload_v2 bll = new BllUpload_v2();
            try {
                // If GetData throws, the stack trace is printed and control falls through to the
                // log line and a false return.
                bll.GetData(mSelfAct, params.toString());
                if (!Utils.isEmpty(bll.id) && bll.Result.isSucceed()) {
                    Log.i(TAG, bll.id + "上传完成");
                    return succeed;
                } else {
                    Log.i(TAG, bll.id + "上传失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "上传图片：" + bll.Result.Result);
        } else {
            Log.d(TAG, "图片保存失败");
        }
        return false;
    }

    /**
     * One listener serves every clickable view; it tells them apart by comparing v with
     * findViewById on each click.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == findViewById(R.id.back_layout)) {
                finish();
            } else if (v == findViewById(R.id.action_layout2)) {
                // action_layout2 is only visible for video posts; it saves videoPath as a draft
                // without uploading.
                if (!Utils.isEmpty(videoPath)) {
                    DraftActivity.addDraft(mSelfAct,
                            videoPath);
                    CMessage.Show(mSelfAct, "已存入暂存箱");
                }
            } else if (v == findViewById(R.id.action_layout)) {
                uploadImage();
            } else if (v == findViewById(R.id.voice_layout)) {
                // Toggles playback of the accepted recording and swaps the icon between play and
                // stop; onCompletionListener resets it when playback ends.
                if (voicePath != null) {
                    if (MediaPlayerUtil.isPlaying(voicePath)) {
                        MediaPlayerUtil.stop();
                        img_voice.setImageResource(R.drawable.icon_voice);
                    } else {
                        MediaPlayerUtil.play(mSelfAct, voicePath,
                                onCompletionListener, false);
                        img_voice.setImageResource(R.drawable.icon_voice_stop);
                    }

                }
            } else if (v == findViewById(R.id.voice_close)) {
                // Hides the player and drops voicePath, so upload() leaves out path_voice. The
                // recorded file is not deleted.
                findViewById(R.id.voice_layout).setVisibility(View.INVISIBLE);
                voicePath = null;
            } else if (v == findViewById(R.id.plact_text)) {
                // Builds the place editor dialog in code, prefilled with the current palce_str.
                LinearLayout layout = new LinearLayout(mSelfAct);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(Utils.dipTopx(mSelfAct, 10),
                        Utils.dipTopx(mSelfAct, 20), Utils.dipTopx(mSelfAct, 10),
                        Utils.dipTopx(mSelfAct, 10));

                final EditText input = new EditText(mSelfAct);
                input.setHint("您的位置...");
                input.setText(palce_str);
                input.setPadding(Utils.dipTopx(mSelfAct, 10), 0,
                        Utils.dipTopx(mSelfAct, 10), Utils.dipTopx(mSelfAct, 15));
                layout.addView(input);

                AlertDialog.Builder builder = new AlertDialog.Builder(mSelfAct);
                builder.setTitle("您的位置");
                builder.setView(layout);
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                // Empty input falls back to the last stored city, or an empty
                                // string when there is no location.
                                if (input.getText().toString().length() > 0) {
                                    palce_str = input.getText().toString();
                                } else {
                                    MLocation uLocation = PlaceDao.getInstance(mSelfAct)
                                            .getLastLocation();
                                    if (uLocation != null) {
                                        palce_str = uLocation.City;
                                    } else {
                                        palce_str = "";
                                    }
                                }
                                plact_text.setText("我在" + palce_str + "...");
                            }
                        });
                builder.setNegativeButton("不", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                // Shows the keyboard for the input after 200 ms, once the dialog is up; the timer
                // cancels itself after its single run.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(input, 0);
                        timer.cancel();
                    }
                }, 200);
            } else if (img_content == v) {
                // Tapping the preview opens the player with videoPath for videos, and
                // mediaInfo.link through ACTION_VIEW for movies and books when the link is
                // non-empty. Other types do nothing.
                switch (mediaInfo.media_type) {
                case MediaInfo.TYPE_IMG:

                    break;
                case MediaInfo.TYPE_VIDEO:
                    startActivity(new Intent(mSelfAct,
                            VideoPlayerActivity.class).putExtra(
                            "MEDIA_PATH", videoPath));
                    break;
                case MediaInfo.TYPE_VOICE:

                    break;
                case MediaInfo.TYPE_MOVIE:
                case MediaInfo.TYPE_BOOK:
                    if (!Utils.isEmpty(mediaInfo.link)) {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(mediaInfo.link);
                        intent.setData(content_url);
                        startActivity(intent);
                    }
                    break;
                case MediaInfo.TYPE_TEXT:

                    break;
                }
            }
        }
    };

    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer arg0) {
            // Chooses the icon from MediaPlayerUtil's current state for voicePath rather than
            // assuming playback has stopped.
            if (MediaPlayerUtil.isPlaying(voicePath)) {
                img_voice.setImageResource(R.drawable.icon_voice_stop);
            } else {
                img_voice.setImageResource(R.drawable.icon_voice);
            }
        }
    };

    /**
     * Asks for confirmation before discarding the post; only the positive button finishes the
     * activity.
     */
    private void backExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mSelfAct);
        builder.setMessage("是否放弃此次编辑？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                IssueActivity.this.finish();
            }
        });
        builder.setNegativeButton("不", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to backExit and skips super, so the activity only closes through the
        // dialog's confirm button. Other keys get default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backExit();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    /**
     * Press-and-hold recorder on voice_text. ACTION_DOWN shows the overlay and schedules
     * mrecorderTask after 200 ms, so a tap shorter than that never starts recording. Release or
     * cancel decides whether to keep the file.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Updated on every event, including moves, which is how mPollTask notices a slide
            // upward.
            touchY = (int) (event.getY());
            // Recording needs the external storage directory; without it, only a toast is shown.
            if (!Environment.getExternalStorageDirectory().exists()) {
                CMessage.Show(mSelfAct, "没有SD卡");
            } else {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    findViewById(R.id.recorder).setVisibility(View.VISIBLE);
                    findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                    findViewById(R.id.recorder_ing)
                            .setVisibility(View.INVISIBLE);
                    recorder_text.setText("向上滑动 , 取消录音");
                    recorder_text.setTextColor(0xffffffff);
                    mHandler.postDelayed(mrecorderTask, 200L);
                    // Resets the shared state from any earlier recording before the new start is
                    // scheduled.
                    startVoiceT = 0;
                    flag = false;
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Cancels a start that has not run yet, so a quick tap leaves no recording
                    // thread.
                    mHandler.removeCallbacks(mrecorderTask);
                    findViewById(R.id.recorder).setVisibility(View.INVISIBLE);
                    boolean started;
                    // Both this block and the recording thread use the activity's monitor, so
                    // exactly one of them stops the meter. If the thread has not set startVoiceT
                    // yet, it sees flag and stops itself; otherwise started is true and this
                    // handler stops it.
                    synchronized (IssueActivity.this) {
                        flag = true;
                        started = startVoiceT > 0;
                    }
                    if (started) {
                        stop();
                        endVoiceT = System.currentTimeMillis();
                        File file = new File(vPath);
                        // Releasing with the finger above the view discards the file.
                        if (touchY < 0) {
                            if (file.isFile() && file.exists()) {
                                file.delete();
                            }
                        } else {
                            // Length is measured from when the meter started, not from touch-down.
                            // For example, 800 ms is too short and the file is deleted, while 1500
                            // ms with an existing file is accepted as voicePath and the player is
                            // shown.
                            int length = (int) (endVoiceT - startVoiceT);
                            if (length < 1000) {
                                CMessage.Show(mSelfAct, "录音太短");
                                if (file.isFile() && file.exists()) {
                                    file.delete();
                                }
                            } else {
                                if (file.isFile() && file.exists()) {
                                    voicePath = vPath;
                                    findViewById(R.id.voice_layout).setVisibility(View.VISIBLE);
                                } else {
                                    CMessage.Show(mSelfAct, "录音失败");
                                }
                            }
                        }
                    }
                }
            }
            return false;
        }
    };

    /**
     * Runs on the UI thread 200 ms after touch-down and does nothing if the finger was already
     * lifted. Otherwise it creates a timestamped .amr path in the interim directory and starts the
     * meter on a separate thread.
     */
    private Runnable mrecorderTask = new Runnable() {
        @Override
        public void run() {
            if (!flag) {
                vPath = new StringBuilder()
                        .append(UriConfig.getInterimSavePath())
                        .append(String.valueOf(System.currentTimeMillis()))
                        .append(".amr").toString();

                Thread thread = new Thread() {
                    public void run() {
                        // start posts mPollTask through mHandler, so the meter is started on this
                        // thread while the polling still runs on the UI thread.
                        IssueActivity.this.start(vPath);
                        synchronized (IssueActivity.this) {
                            if (flag) {
                                IssueActivity.this.stop();
                            } else {
                                startVoiceT = System.currentTimeMillis();
                            }
                        }
                    }
                };
                thread.start();
            }
        }
    };

    /**
     * Starts the meter writing to the given path and begins polling at once.
     */
    private void start(String voicePaht) {
        mSensor.start(voicePaht);
        mHandler.postDelayed(mPollTask, 0);
    }

    /**
     * Stops the polling before the meter itself.
     */
    private void stop() {
        mHandler.removeCallbacks(mPollTask);
        mSensor.stop();
    }

    /**
     * Every POLL_INTERVAL (100 ms) it swaps the spinner for the recording indicator and shows
     * either the cancel state, when the finger is above the view, or a volume image. It reposts
     * itself until stop removes it.
     */
    private Runnable mPollTask = new Runnable() {
        public void run() {
            findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
            findViewById(R.id.recorder_ing).setVisibility(View.VISIBLE);

            if (touchY < 0) {
                recorder_text.setText("松开手指 , 取消录音");
                recorder_text.setTextColor(getResources().getColor(R.color.theme_custom_servicer));
                recorder_img.setImageResource(R.drawable.rcd_cancel_icon);
            } else {
                recorder_text.setText("向上滑动 , 取消录音");
                recorder_text.setTextColor(0xffffffff);
                // Half the amplitude, truncated, picks the image; for example, an amplitude of 7
                // gives 3.5, then 3, which selects input_soundvolume_06. Amplitudes of 10 or more
                // reach the last image.
                double ratio = mSensor.getAmplitude() / 2;
                switch ((int) (ratio)) {
                case 0:
                    recorder_img
                            .setImageResource(R.drawable.input_soundvolume_00);
                    break;
                case 1:
                    recorder_img
                            .setImageResource(R.drawable.input_soundvolume_02);
                    break;
                case 2:
                    recorder_img
                            .setImageResource(R.drawable.input_soundvolume_04);
                    break;
                case 3:
                    recorder_img
                            .setImageResource(R.drawable.input_soundvolume_06);
                    break;
                case 4:
                    recorder_img
                            .setImageResource(R.drawable.input_soundvolume_08);
                    break;
                case 5:
                    recorder_img
                            .setImageResource(R.drawable.input_soundvolume_10);
                    break;
                default:
                    recorder_img
                            .setImageResource(R.drawable.input_soundvolume_10);
                    break;
                }
            }
            mHandler.postDelayed(mPollTask, POLL_INTERVAL);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any voice playback so it does not keep playing after the screen is closed.
        MediaPlayerUtil.stop();
    }
}
