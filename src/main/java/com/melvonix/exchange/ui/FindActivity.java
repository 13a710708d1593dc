/*
 * Shows a paged feed of media items of one kind ("new", "nearby" or "hot") in a pull-down list,
 * asking the server for pages and merging the replies that arrive as smack IQ packets. refresh
 * sends page 0 with the current page size and the last stored location, and nextPage advances
 * findView.page and asks for the next page with the same count. resolveResult takes FindResult
 * replies: it replaces the list on page 0, or appends and removes duplicates on a later page. The
 * kind, the last first page and the page size are static, so a new instance starts with the
 * previous list and kind. Refreshes come from binding (hasBindActivity), from login when nothing
 * is cached, and from the filter dialog.
 */
package com.melvonix.exchange.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.db.ImDao;
import com.melvonix.exchange.lbs.MLocation;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos.params.FindParams;
import com.melvonix.exchange.result.FindResult;
import com.melvonix.exchange.result.ReportResult;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.db.PlaceDao;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.view.FindView;
import com.melvonix.exchange.view.PullDownListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.Authentication;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;

public class FindActivity extends BaseActivity
{
	private static final String TAG = FindActivity.class.getSimpleName();

	private FindView findView;
	/**
	 * Last page-0 list, kept across instances; InitView shows it at once, and resolveLoginResult
	 * only refreshes while it is null.
	 */
	private static List<MediaInfo> medias;
	/**
	 * Current kind; replies whose type differs are not applied. The filter dialog sets only "new",
	 * "nearby" or "hot".
	 */
	private static String type = "new";
	private static final int DEFAULT_PAGE_SIZE = 30;
	/**
	 * Static, so it carries to the next instance. It doubles once, 30 → 60, when a first page for
	 * the current type has fewer than 5 items; the new size is used from the next refresh.
	 */
	private static int PAGE_SIZE = DEFAULT_PAGE_SIZE;
	/** Count sent by refresh for page 0; nextPage reuses it so page indexes stay aligned. */
	private int runPageSize = DEFAULT_PAGE_SIZE;
	private TextView title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_find);
		InitView();
		InitData();
	}

	private void InitView() {
		title = (TextView) findViewById(R.id.title_text);
		((ImageView) findViewById(R.id.action_img)).setImageResource(R.drawable.ab_feed_filter);

		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.list_layou);
		findView = new FindView(this);
		// Shows the cached first page before any reply arrives, so the list is not blank on
		// reopening.
		if (medias != null)
		{
			findView.setData(medias);
		}
		mainLayout.addView(findView);

		initTitle();
	}

	private void InitData() {
		findViewById(R.id.action_layout).setOnClickListener(clickListener);
		findViewById(R.id.back_layout).setOnClickListener(clickListener);
		findView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				ArrayList<String> paths = new ArrayList<String>();
				// Only the tapped item's path is passed, so currentItem is always 0 in the
				// browser.
				paths.add(findView.mediaInfo.get(position).path);
				Intent intent = new Intent(mSelfAct, ImageBrowserActivity.class);
				intent.putExtra("currentItem", 0);
				intent.putExtra("PATHS", paths);
				startActivity(intent);
				overridePendingTransition(R.anim.act_in, R.anim.act_null);
			}
		});
		findView.list_layout.setRefreshListioner(new PullDownListView.OnRefreshListioner()
		{
			@Override
			public void onRefresh() {
				refresh();
			}

			@Override
			public void onLoadMore() {
				nextPage();
			}
		});

		ImageView bgView = (ImageView) findViewById(R.id.bg);
		AsyncLoadImage.getInstance(mSelfAct).setHeadBg(bgView);
	}

	@Override
	public void resolveResult(IQ iq) {
		if (iq instanceof ReportResult)
		{
			ReportResult result = (ReportResult) iq;
		}
		if (iq instanceof FindResult)
		{
			FindResult find = (FindResult) iq;
			if (find.result == 1)
			{
				if (!Utils.isEmpty(find.type))
				{
					// A reply for another kind, e.g. a "new" page arriving after the user switched
					// to "hot", changes no data, but the indicators below are still stopped.
					if (type.equals(find.type))
					{
						if (find.page == 0 && find.info.medias.size() < 5 && PAGE_SIZE == DEFAULT_PAGE_SIZE)
						{
							PAGE_SIZE *= 2;
						}
						if (find.page == 0)
						{
							findView.setData(find.info.medias);
							medias = find.info.medias;
						} else
						{
							// A later page is merged only if it is the page the view is waiting
							// for; e.g. a page 2 reply arriving after refresh reset findView.page
							// to 0 is dropped.
							if (findView.page == find.page)
							{
								findView.mediaInfo.addAll(find.info.medias);
								// drop entries whose id was already seen
								HashSet<String> set = new HashSet<String>();
								// The first occurrence wins, so existing items keep their place:
								// ids a,b plus a new page b,c gives a,b,c.
								Iterator<MediaInfo> it = findView.mediaInfo.iterator();
								while (it.hasNext())
								{
									MediaInfo info = it.next();
									if (set.contains(info.id))
									{
										it.remove();
									} else
									{
										set.add(info.id);
									}
								}
								findView.notifyDataSetChanged();
							}
						}
					}
					// Reached for every successful reply with a non-empty type, applied or not; a
					// success with an empty type leaves the indicators as they are.
					findView.list_layout.onRefreshComplete();
					findView.list_layout.setMore(false);
				}
			} else
			{
				// A failed reply stops the pull and load-more indicators too.
				findView.list_layout.onRefreshComplete();
				findView.list_layout.setMore(false);
			}
		}
	}

	@Override
	protected void hasBindActivity() {
		super.hasBindActivity();

		refresh();
	}

	public void refresh() {
		// While disconnected nothing is sent and no indicator is stopped here.
		if (App.getInstance().mIsConnected)
		{
			FindParams params = new FindParams();
			MLocation uLocation = PlaceDao.getInstance(mSelfAct).getLastLocation();
			// Without a stored location, lat and lon keep the FindParams defaults; for "nearby"
			// the user is told the location is still being fetched.
			if (uLocation != null)
			{
				params.lat = uLocation.Latitude;
				params.lon = uLocation.Longitude;
			} else
			{
				if (type.equals("nearby"))
				{
					CMessage.Show(mSelfAct, "正在获取您的位置...");
				}
			}
			findView.page = 0;
			// Example: refresh sends count 30; a reply of 4 items raises PAGE_SIZE to 60, yet page
			// 1 is still asked with 30, and 60 is used only from the next refresh.
			runPageSize = PAGE_SIZE;
			params.page = findView.page;
			params.type = type;
			params.count = runPageSize;
			sendParamsMessage(params);
		}
	}

	public void nextPage() {
		if (App.getInstance().mIsConnected)
		{
			// With an empty list, load-more sends nothing and the page index does not advance.
			if (!Utils.isEmpty(findView.mediaInfo))
			{
				findView.list_layout.setMore(true);

				FindParams params = new FindParams();
				MLocation uLocation = PlaceDao.getInstance(mSelfAct).getLastLocation();
				if (uLocation != null)
				{
					params.lat = uLocation.Latitude;
					params.lon = uLocation.Longitude;
				}
				// The page is advanced before the reply comes, and resolveResult compares the
				// reply's page against this value.
				findView.page++;
				params.page = findView.page;
				params.type = type;
				params.count = runPageSize;
				sendParamsMessage(params);
			}
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			if (v == findViewById(R.id.back_layout))
			{
				finish();
			} else if (v == findViewById(R.id.action_layout))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mSelfAct);
				builder.setItems(new String[] { "最新", "附近", "热门" },
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (which == 0)
								{
									type = "new";
								} else if (which == 1)
								{
									type = "nearby";
								} else if (which == 2)
								{
									type = "hot";
								}
								initTitle();
								// The list is emptied before the request, so items of the previous
								// kind are not shown while the new ones load.
								findView.setData(new ArrayList<MediaInfo>());
								refresh();
								findView.list_layout.refresh();
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
				WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
				// The dialog is 3/5 of the screen width (e.g. 1080 px gives 648 px), placed at the
				// top right and 40 dp down.
				params.width = Utils.getWidthPixels(mSelfAct) * 3 / 5;
				params.height = WindowManager.LayoutParams.WRAP_CONTENT;
				params.y = Utils.dipTopx(mSelfAct, 40.0F);
				params.gravity = Gravity.TOP | Gravity.RIGHT;
				dialog.onWindowAttributesChanged(params);
			}
		}
	};

	public void initTitle() {
		// An unknown type leaves the title text unchanged.
		if (type.equals("mixed"))
		{
			title.setText("发现");
		} else if (type.equals("new"))
		{
			title.setText("最新");
		} else if (type.equals("nearby"))
		{
			title.setText("附近");
		} else if (type.equals("hot"))
		{
			title.setText("热门");
		}
	}

	@Override
	protected void resolveLoginResult(Authentication auth) {
		XMPPError error = auth.getError();
		// Loads only after a login with a user name and no error, and only when no first page is
		// cached, so a cached list is not reloaded.
		if (!Utils.isEmpty(auth.getUsername()) && error == null)
		{
			if (medias == null)
			{
				refresh();
				findView.list_layout.refresh();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (findView != null)
		{
			// Copies the like, appraise and comment counts of the last tapped item from the local
			// ImDao record. The bounds check skips -1, or an index left over after the list was
			// replaced.
			if (findView.clickIndex < findView.mediaInfo.size() && findView.clickIndex >= 0)
			{
				MediaInfo mediaInfo = ImDao.getInstance(mSelfAct).getMediaInfo(findView.mediaInfo.get(findView.clickIndex).id);
				if (mediaInfo != null)
				{
					findView.mediaInfo.get(findView.clickIndex).like_count = mediaInfo.like_count;
					findView.mediaInfo.get(findView.clickIndex).appraise = mediaInfo.appraise;
					findView.mediaInfo.get(findView.clickIndex).comment_count = mediaInfo.comment_count;
					findView.notifyDataSetChanged();
				}
			}
		}
	}
}
