/*
 * Lets the user search music, movies or books by keyword and returns the chosen item to the
 * calling activity. A three-page ViewPager holds one SearchList per media type, and the page index
 * doubles as the type passed to search and as each list's view id. Typing or switching pages
 * schedules the mSearchTask runnable after a short delay, which calls search. search either reuses
 * the static hashMap cache, waits on a request already in flight (tracked in hashSet), or starts
 * an AsyncTask whose result is cached and pushed to the visible list through notifyData. Tapping a
 * row finishes the activity with a MediaInfo extra, first fetching music details when they are
 * missing.
 */
package com.melvonix.exchange.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.LifeShareUtil;
import com.melvonix.exchange.utils.PersistenceDataUtil;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.view.StripView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class DoubanActvity extends BaseActivity {
    public static final String TAG = DoubanActvity.class.getSimpleName();
    /**
     * Result code passed to setResult together with the picked MediaInfo under the "DATA" extra.
     */
    public static final int RESULT_CODE = 1009;
    public static final String MEDIA_TYPE = "MEDIA_TYPE";
    /**
     * Last text typed into the search box; it is static, so it outlives this instance and InitData
     * uses it to refill the box when the screen is opened again.
     */
    private static String keyWord;
    /**
     * Search cache keyed by keyword plus page index, e.g. "abc" on the movie page gives "abc1"; it
     * is static, so results persist across instances until onDestroy trims it.
     */
    private static HashMap<String, ArrayList<MediaInfo>> hashMap = new HashMap<String, ArrayList<MediaInfo>>();
    private ViewPager viewPager;
    private EditText editText;
    private TextView textMusic, textMovie, textBook;
    private StripView stripView;
    /**
     * Used only to delay and cancel mSearchTask, which debounces typing and page swipes.
     */
    private Handler mHandler = new Handler();
    /**
     * Shown for explicit searches and music detail lookups; it is cancelable, and the detail
     * lookup checks isShowing to tell whether the user dismissed it.
     */
    private ProgressDialog waittingDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_douban);
        InitView();
        InitData();
    }

    private void InitView() {
        waittingDialog = new ProgressDialog(this);
        waittingDialog.setMessage("正在查询...");
        waittingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waittingDialog.setIndeterminate(false);
        waittingDialog.setCancelable(true);
        editText = (EditText) findViewById(R.id.edit);
        editText.setHint("您在听什么音乐？");
        textMusic = (TextView) findViewById(R.id.text_music);
        textMovie = (TextView) findViewById(R.id.text_movie);
        textBook = (TextView) findViewById(R.id.text_book);
        stripView = (StripView) findViewById(R.id.stripView);
        // Three pages, matching the pager's getCount.
        stripView.setPage(3, 0);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Object instantiateItem(ViewGroup viewGroup, int i) {
                // The page's id is its index, which lets notifyData find this list later with
                // viewPager.findViewById(type).
                SearchList v = new SearchList(mSelfAct);
                v.setId(i);
                // A page created after a search already finished picks up the cached result for
                // the current text straight away.
                if (hashMap.containsKey(editText.getText().toString() + i)) {
                    v.setData(hashMap.get(editText.getText().toString() + i));
                }
                viewGroup.addView(v);
                return v;
            }

            @Override
            public void destroyItem(View paramView, int paramInt, Object paramObject) {
                ((ViewPager) paramView).removeView((View) paramObject);
            }

            @Override
            public boolean isViewFromObject(View paramView, Object paramObject) {
                return paramView == paramObject;
            }

            @Override
            public void restoreState(Parcelable paramParcelable,
                                     ClassLoader paramClassLoader) {
            }

            @Override
            public Parcelable saveState() {
                return null;
            }

            @Override
            public void startUpdate(View paramView) {

            }

            @Override
            public void finishUpdate(View paramView) {
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes the pager treat every page as changed, so any data-set
                // change on the pager rebuilds all pages.
                return PagerAdapter.POSITION_NONE;
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                // Passes the page position and pixel offset so the strip indicator tracks the
                // swipe.
                stripView.setScale(i, i2);
            }

            @Override
            public void onPageSelected(int i) {
                // Cancelling before posting means rapid swipes run only one search, 500 ms after
                // the last page change, for the page then showing.
                mHandler.removeCallbacks(mSearchTask);
                mHandler.postDelayed(mSearchTask, 500);
                // All three labels are reset to gray before the selected one is made black, so
                // exactly one is highlighted.
                textMusic.setTextColor(getResources().getColor(R.color.text_gray));
                textMovie.setTextColor(getResources().getColor(R.color.text_gray));
                textBook.setTextColor(getResources().getColor(R.color.text_gray));
                switch (i) {
                    case 0:
                        textMusic.setTextColor(getResources().getColor(R.color.text_black));
                        editText.setHint("您在听什么音乐？");
                        break;
                    case 1:
                        textMovie.setTextColor(getResources().getColor(R.color.text_black));
                        editText.setHint("您正在看什么电影？");
                        break;
                    case 2:
                        textBook.setTextColor(getResources().getColor(R.color.text_black));
                        editText.setHint("您正在阅读什么？");
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private void InitData() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Kept up to date on every change so onDestroy and the next instance see the
                // latest text.
                keyWord = editText.getText().toString();
                if (editText.getText().toString().length() > 0) {
                    findViewById(R.id.search_close).setVisibility(View.VISIBLE);
                    // Debounce: typing "a", "ab" and "abc" within a second cancels the earlier
                    // posts, and only "abc" is searched.
                    mHandler.removeCallbacks(mSearchTask);
                    mHandler.postDelayed(mSearchTask, 1000);
                } else {
                    // Clearing the box cancels any pending search and restores the idle search
                    // icon.
                    mHandler.removeCallbacks(mSearchTask);
                    findViewById(R.id.search_icon).setVisibility(View.VISIBLE);
                    findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
                    findViewById(R.id.search_close).setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        findViewById(R.id.text_music).setOnClickListener(clickListener);
        findViewById(R.id.text_movie).setOnClickListener(clickListener);
        findViewById(R.id.text_book).setOnClickListener(clickListener);
        findViewById(R.id.back_layout).setOnClickListener(clickListener);
        findViewById(R.id.search).setOnClickListener(clickListener);
        findViewById(R.id.search_close).setOnClickListener(clickListener);
        // Prefers the previously typed keyword and otherwise falls back to the stored playing
        // track; posting with zero delay runs the search after onCreate returns.
        if (!Utils.isEmpty(keyWord)) {
            editText.setText(keyWord);
            editText.setSelection(keyWord.length());
            mHandler.postDelayed(mSearchTask, 0);
        } else {
            String track = PersistenceDataUtil.getPlayMusic(mSelfAct);
            if (!Utils.isEmpty(track)) {
                editText.setText(track);
                editText.setSelection(track.length());
                mHandler.postDelayed(mSearchTask, 0);
            }
        }
    }

    /**
     * Keys (keyword plus type) of requests currently running, so a repeat call does not start a
     * second request for the same key.
     */
    private HashSet<String> hashSet = new HashSet<>();

    /**
     * Updates the list only if the keyword still matches the box, a result is cached and that page
     * currently exists; stale results for old text are left in the cache only.
     */
    private void notifyData(String k, int type) {
        if (k.equals(editText.getText().toString())
                && hashMap.containsKey(k + type) && viewPager.findViewById(type) != null) {
            SearchList s = (SearchList) viewPager.findViewById(type);
            s.setData(hashMap.get(k + type));
            findViewById(R.id.search_icon).setVisibility(View.VISIBLE);
            findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Chooses among four cases in order: empty key, cached result, request in flight, or a new
     * background request. isShowDialog marks an explicit search from the search button.
     */
    private void search(final String key, final int type, final boolean isShowDialog) {
        if (Utils.isEmpty(key)) {
            CMessage.Show(mSelfAct, "搜索关键字不能为空！");
            return;
        } else if ((hashMap.containsKey(key + type))
                && ((!isShowDialog) || !Utils.isEmpty(hashMap.get(key + type)))) {
            // A cached entry is reused for automatic searches even when empty; an explicit search
            // with an empty cached list falls through and queries again.
            notifyData(key, type);
            return;
        } else if (hashSet.contains(key + type)) {
            // The request is already running, so only the progress spinner is shown if that page
            // is visible.
            if (type == viewPager.getCurrentItem()) {
                findViewById(R.id.search_icon).setVisibility(View.INVISIBLE);
                findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            }
        } else {
            if (isShowDialog) {
                waittingDialog.show();
            }
            // Marked in flight before the task starts, so calls made while it runs take the branch
            // above.
            hashSet.add(key + type);
            if (type == viewPager.getCurrentItem()) {
                findViewById(R.id.search_icon).setVisibility(View.INVISIBLE);
                findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            }
            new AsyncTask<Object, Object, ArrayList<MediaInfo>>() {
                @Override
                protected ArrayList<MediaInfo> doInBackground(Object... params) {
                    ArrayList<MediaInfo> list;
                    try {
                        // Type 0 queries music, 1 movies and anything else books; the keyword is
                        // trimmed and URL-encoded as UTF-8 first.
                        list = type == 0 ? LifeShareUtil.searchMusicByBaidu(mSelfAct, URLEncoder.encode(key.trim(), "UTF-8")) :
                                (type == 1 ? LifeShareUtil.searchMovieByDouban(mSelfAct, URLEncoder.encode(key.trim(), "UTF-8")) :
                                        LifeShareUtil.searchBookByDouban(mSelfAct, URLEncoder.encode(key.trim(), "UTF-8")));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        // UTF-8 is always supported, so this fallback just yields an empty result
                        // list.
                        list = new ArrayList<>();
                    }
                    return list;
                }

                @Override
                protected void onPostExecute(ArrayList<MediaInfo> result) {
                    // The "no results" message is shown only for explicit searches; debounced
                    // searches stay silent.
                    if (isShowDialog) {
                        waittingDialog.dismiss();
                        if (Utils.isEmpty(result)) {
                            CMessage.Show(mSelfAct, "没有搜索到结果");
                        }
                    }
                    // Cleared whatever the outcome, so a later search for this key can retry.
                    hashSet.remove(key + type);
                    // A non-null result is cached even when empty; a null result is not cached, so
                    // the next search for this key requests it again.
                    if (result != null) {
                        hashMap.put(key + type, result);
                        notifyData(key, type);
                    } else if (type == viewPager.getCurrentItem()
                            && key.equals(editText.getText().toString())) {
                        // Resets the spinner only if the user is still looking at this page with
                        // the same text.
                        findViewById(R.id.search_icon).setVisibility(View.VISIBLE);
                        findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Reads the text and current page when it runs, not when it was posted, so it always searches
     * the latest state.
     */
    private Runnable mSearchTask = new Runnable() {
        @Override
        public void run() {
            if (((EditText) findViewById(R.id.edit)).getText().toString().length() > 0) {
                search(((EditText) findViewById(R.id.edit)).getText().toString(),
                        viewPager.getCurrentItem(), false);
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.text_music:
                    viewPager.setCurrentItem(0, true);
                    break;
                case R.id.search_close:
                    // Emptying the text fires the TextWatcher's empty branch, which cancels
                    // pending searches and hides the clear button.
                    editText.setText("");
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    break;
                case R.id.text_movie:
                    viewPager.setCurrentItem(1, true);
                    break;
                case R.id.text_book:
                    viewPager.setCurrentItem(2, true);
                    break;
                case R.id.back_layout:
                    finish();
                    break;
                case R.id.search:
                    // Explicit search: shows the dialog and can re-query an empty cached result.
                    search(editText.getText().toString(), viewPager.getCurrentItem(), true);
                    break;
            }
        }
    };

    /**
     * One result page; infos is the list shown, replaced wholesale by setData.
     */
    class SearchList extends ListView {
        public ArrayList<MediaInfo> infos = new ArrayList<MediaInfo>();

        public SearchList(Context context) {
            super(context);
            InitView();
        }

        public void setData(ArrayList<MediaInfo> infos) {
            this.infos = infos;
            // The adapter reads infos on each call, so swapping the reference and notifying is
            // enough to refresh.
            adapter.notifyDataSetChanged();
        }

        private void InitView() {
            setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            setDividerHeight(0);
            setFastScrollEnabled(true);
            setFooterDividersEnabled(true);
            setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View paramView, int position,
                                        long id) {
                    // The row position indexes infos directly, because the adapter maps position i
                    // to infos.get(i).
                    final MediaInfo mediaInfo = infos.get(position);
                    // Music results without douban_img need a detail lookup before they can be
                    // returned.
                    if (mediaInfo.media_type == MediaInfo.TYPE_MUSIC && Utils.isEmpty(mediaInfo.douban_img)) {
                        waittingDialog.show();
                        new AsyncTask<Object, Object, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Object... params) {
                                return LifeShareUtil.getMusicInfoByBaidu(mediaInfo, mSelfAct);
                            }

                            @Override
                            protected void onPostExecute(Boolean aBoolean) {
                                if (aBoolean && !Utils.isEmpty(mediaInfo.douban_img)) {
                                    // If the user cancelled the dialog during the lookup, the
                                    // result is dropped and the activity stays open.
                                    if (waittingDialog.isShowing()) {
                                        Intent intent = new Intent();
                                        intent.putExtra("DATA", mediaInfo);
                                        setResult(RESULT_CODE, intent);
                                        finish();
                                    }
                                } else {
                                    CMessage.Show(mSelfAct, "无法查询到音乐详情");
                                }
                                // Dismissed on both success and failure.
                                waittingDialog.dismiss();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // Other results already carry what the caller needs, so they are returned
                        // at once.
                        Intent intent = new Intent();
                        intent.putExtra("DATA", mediaInfo);
                        setResult(RESULT_CODE, intent);
                        finish();
                    }
                }
            });
            setAdapter(adapter);
        }

        private BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return infos.size();
            }

            @Override
            public Object getItem(int paramInt) {
                return null;
            }

            @Override
            public long getItemId(int paramInt) {
                return 0;
            }

            @Override
            public View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
                final MediaInfo info = infos.get(paramInt);
                LinearLayout rowView;
                // Inflates a row only when there is no recycled view to reuse.
                if (paramView == null) {
                    rowView = (LinearLayout) LayoutInflater.from(mSelfAct).inflate(
                            R.layout.search_media_item,
                            null);
                } else {
                    rowView = (LinearLayout) paramView;
                }
                ImageView img = (ImageView) rowView.findViewById(R.id.img);
                TextView title = (TextView) rowView.findViewById(R.id.title);
                TextView describe = (TextView) rowView.findViewById(R.id.describe);
                if (!Utils.isEmpty(info.douban_img_thumbnai)) {
                    img.setVisibility(View.VISIBLE);
                    String url = info.douban_img_thumbnai;
                    // The cache file name comes from the URL's hash, so the same thumbnail URL
                    // always maps to the same file.
                    String filePath = UriConfig.getInterimSavePath()
                            + String.valueOf(url.hashCode()) + ".thumbnai";
                    AsyncLoadImage.getInstance(mSelfAct).loadImage(
                            img, url, filePath, 262144, true);
                } else {
                    // A recycled row may hold an old thumbnail, so it is reset and hidden when
                    // this item has none.
                    img.setImageResource(R.drawable.image_loading);
                    img.setVisibility(View.GONE);
                }
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the item's link in an external viewer; rows without a link ignore
                        // the tap.
                        if (!Utils.isEmpty(info.link)) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(info.link));
                            startActivity(intent);
                        }
                    }
                });
                title.setText(info.title);
                describe.setText(info.author);
                return rowView;
            }
        };
    }

    @Override
    protected void onDestroy() {
        // Prevents a delayed search from running against a destroyed activity.
        mHandler.removeCallbacks(mSearchTask);
        super.onDestroy();
        // Once more than five results are cached, everything is dropped except the music result
        // for the last keyword. For example, with six entries and keyWord "abc", only "abc0"
        // survives, if it exists.
        if (hashMap.size() > 5) {
            if (!Utils.isEmpty(keyWord) && hashMap.containsKey(keyWord + 0)) {
                ArrayList<MediaInfo> data = hashMap.get(keyWord + 0);
                hashMap.clear();
                hashMap.put(keyWord + 0, data);
            } else {
                hashMap.clear();
            }
        }
    }
}
