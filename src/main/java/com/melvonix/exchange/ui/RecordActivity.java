/*
 * Shows three server-backed lists on one screen (liked media, comments and swaps), held by a
 * RecordView and each loaded 30 entries at a time through sendParamsMessage, and only while App
 * reports a connection. Replies come back through resolveResult, which either replaces a list with
 * a first page or appends a later one. The liked and swap lists page by a counter kept on their
 * sub-view, while the comment list pages by the id of its last loaded message. The static lists on
 * RecordView act as a cache: hasBindActivity and resolveLoginResult fetch a first page only for
 * lists that are empty.
 */
package com.melvonix.exchange.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.db.ImDao;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos.MessageInfo;
import com.melvonix.exchange.pojos.params.RecordCommentParams;
import com.melvonix.exchange.pojos.params.RecordPraiseParams;
import com.melvonix.exchange.pojos.params.RecordSwapParams;
import com.melvonix.exchange.result.RecordCommentResult;
import com.melvonix.exchange.result.RecordPraiseResult;
import com.melvonix.exchange.result.RecordSwapResult;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.view.main.RecordView;

import org.jivesoftware.smack.packet.Authentication;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;

public class RecordActivity extends BaseActivity {
	RecordView recordView;
	View.OnClickListener onClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (v == findViewById(R.id.back_layout)) {
				RecordActivity.this.finish();
			}
		}
	};
	/**
	 * Each flag is cleared when a next-page reply comes back empty and set again by a first-page
	 * reply; while it is false, the matching next-page method sends nothing.
	 */
	boolean praiseNextPage = true;
	boolean commentNextPage = true;
	boolean swapNextPage = true;

	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.act_record);
		InitView();
		InitData();
	}

	private void InitView() {
		((TextView) findViewById(R.id.title_text)).setText("记录");
		RelativeLayout main_layout = (RelativeLayout) findViewById(R.id.main_layout);
		recordView = new RecordView(this);
		main_layout.addView(recordView);
	}

	private void InitData() {
		findViewById(R.id.action_layout).setVisibility(View.INVISIBLE);
		findViewById(R.id.back_layout).setOnClickListener(onClickListener);
	}

	@Override
	public void resolveResult(IQ iq) {
		// Page 0 replaces the list and the static cache. A later page is appended only if it
		// equals the view's current page, so a late reply for an older page is dropped. On a
		// failed later page the counter is rolled back: praiseNextPage moves it from 1 to 2, a
		// failed reply for page 2 sets it back to 1, and the next load-more asks for page 2 again.
		if (iq instanceof RecordPraiseResult) {// 记录-赞
			RecordPraiseResult result = (RecordPraiseResult) iq;
			if (result.result == 1) {
				if (result.page == 0) {
					praiseNextPage = true;
					recordView.praiseView.setData(result.info.medias);
					RecordView.praiseInfo = result.info.medias;
				} else {
					if (recordView.praiseView.page == result.page) {
						if (!Utils.isEmpty(result.info.medias)) {
							recordView.praiseView.mediaInfo
									.addAll(result.info.medias);
							recordView.praiseView.notifyDataSetChanged();
						} else {
							praiseNextPage = false;
						}
					}
				}
			} else if (result.page > 0
					&& recordView.praiseView.page == result.page) {
				recordView.praiseView.page -= 1;
			}
			// The refresh and load-more indicators are reset whatever the outcome, including
			// failures.
			recordView.praiseView.list_layout.onRefreshComplete();
			recordView.praiseView.list_layout.setMore(false);
		} else if (iq instanceof RecordCommentResult) {// 评论
			RecordCommentResult result = (RecordCommentResult) iq;
			if (result.isSucceed()) {
				// A reply with max_comment_id of zero or less is taken as a first page. A later
				// reply is appended only when its max_comment_id matches the id of the last
				// message shown, which is the cursor commentNextPage sends. If the local list is
				// empty, a later reply is dropped.
				if (result.max_comment_id <= 0) {
					commentNextPage = true;
					recordView.commentView.setData(result.info);
					RecordView.commentInfo = result.info;
				} else {
					if (!Utils.isEmpty(recordView.commentView.messageInfos)) {
						if (!Utils.isEmpty(result.info)) {
							MessageInfo info = recordView.commentView.messageInfos
									.get(recordView.commentView.messageInfos
											.size() - 1);
							if (result.max_comment_id == info.getId()) {
								recordView.commentView.messageInfos
										.addAll(result.info);
								recordView.commentView.notifyDataSetChanged();
							}
						} else {
							commentNextPage = false;
						}
					}
				}
			}
			recordView.commentView.list_layout.onRefreshComplete();
			recordView.commentView.list_layout.setMore(false);
		} else if (iq instanceof RecordSwapResult) {
			RecordSwapResult result = (RecordSwapResult) iq;
			if (result.result == 1) {
				if (result.page == 0) {
					swapNextPage = true;
					recordView.swapView.setData(result.swaps);
					RecordView.swapInfo = result.swaps;
				} else {
					if (recordView.swapView.page == result.page) {
						if (!Utils.isEmpty(result.swaps)) {
							recordView.swapView.swaps.addAll(result.swaps);
							recordView.swapView.notifyDataSetChanged();
						} else {
							swapNextPage = false;
						}
					}
				}
			} else if (result.page > 0
					&& recordView.swapView.page == result.page) {
				recordView.swapView.page -= 1;
			}
			recordView.swapView.list_layout.onRefreshComplete();
			recordView.swapView.list_layout.setMore(false);
		}
	}

	/**
	 * Always asks for page 0 and leaves the view's page counter alone.
	 */
	public void praiseRecord() {
		if (App.getInstance().mIsConnected) {
			RecordPraiseParams params = new RecordPraiseParams();
			params.page = 0;
			params.count = 30;
			sendParamsMessage(params);
		}
	}

	/**
	 * The counter is advanced before sending so resolveResult can match the reply against it.
	 * Nothing is sent while the list is empty.
	 */
	public void praiseNextPage() {
		if (App.getInstance().mIsConnected) {
			if (!Utils.isEmpty(recordView.praiseView.mediaInfo)) {
				if (praiseNextPage) {
					recordView.praiseView.list_layout.setMore(true);
					RecordPraiseParams params = new RecordPraiseParams();
					recordView.praiseView.page += 1;
					params.page = recordView.praiseView.page;
					params.count = 30;
					sendParamsMessage(params);
				}
			}
		}
	}

	/**
	 * No cursor is set, so the reply takes the first-page branch in resolveResult, provided the
	 * params class leaves max_comment_id at zero or below.
	 */
	public void commentRecord() {
		if (App.getInstance().mIsConnected) {
			RecordCommentParams params = new RecordCommentParams();
			params.count = 30;
			sendParamsMessage(params);
		}
	}

	/**
	 * Unlike the other two next-page methods, this one sends even when the list is empty; in that
	 * case no cursor is set.
	 */
	public void commentNextPage() {
		if (App.getInstance().mIsConnected) {
			if (commentNextPage) {
				recordView.commentView.list_layout.setMore(true);
				RecordCommentParams params = new RecordCommentParams();
				if (!Utils.isEmpty(recordView.commentView.messageInfos)) {
					MessageInfo info = recordView.commentView.messageInfos
							.get(recordView.commentView.messageInfos.size() - 1);
					params.max_comment_id = info.id;
				}
				params.count = 30;
				sendParamsMessage(params);
			}
		}
	}

	public void swapRecord() {
		if (App.getInstance().mIsConnected) {
			RecordSwapParams params = new RecordSwapParams();
			params.page = 0;
			params.count = 30;
			sendParamsMessage(params);
		}
	}

	public void swapNextPage() {
		if (App.getInstance().mIsConnected) {
			if (!Utils.isEmpty(recordView.swapView.swaps)) {
				if (swapNextPage) {
					recordView.swapView.list_layout.setMore(true);
					RecordSwapParams params = new RecordSwapParams();
					recordView.swapView.page += 1;
					params.page = recordView.swapView.page;
					params.count = 30;
					sendParamsMessage(params);
				}
			}
		}
	}

	/**
	 * Lists whose static cache already holds data are not requested again.
	 */
	@Override
	protected void hasBindActivity() {
		super.hasBindActivity();
		if (Utils.isEmpty(RecordView.praiseInfo)) {
			praiseRecord();
		}
		if (Utils.isEmpty(RecordView.commentInfo)) {
			commentRecord();
		}
		if (Utils.isEmpty(RecordView.swapInfo)) {
			swapRecord();
		}
	}

	/**
	 * Runs only after a login that returned a username and no error. The liked and comment lists
	 * also show their pull-down indicator; the swap list does not.
	 */
	@Override
	protected void resolveLoginResult(Authentication authentication) {
		XMPPError error = authentication.getError();
		if (!Utils.isEmpty(authentication.getUsername()) && error == null) {
			if (Utils.isEmpty(RecordView.praiseInfo)) {
				praiseRecord();
				recordView.praiseView.list_layout.refresh();
			}
			if (Utils.isEmpty(RecordView.commentInfo)) {
				commentRecord();
				recordView.commentView.list_layout.refresh();
			}
			if (Utils.isEmpty(RecordView.swapInfo)) {
				swapRecord();
			}
		}
	}

	/**
	 * If clickIndex lies inside the liked list, the like count, appraise value and comment count
	 * of that entry are copied from the ImDao record with the same id, and the list is redrawn.
	 * Nothing changes when no record is stored.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ImageView bgView = (ImageView) findViewById(R.id.bg);
		AsyncLoadImage.getInstance(mSelfAct).setHeadBg(bgView);
		if (recordView.praiseView != null
				&& recordView.praiseView.clickIndex < recordView.praiseView.mediaInfo
						.size()
				&& recordView.praiseView.clickIndex >= 0) {
			MediaInfo info = ImDao.getInstance(mSelfAct)
					.getMediaInfo(
							recordView.praiseView.mediaInfo
									.get(recordView.praiseView.clickIndex).id);
			if(info!=null){
				recordView.praiseView.mediaInfo
				.get(recordView.praiseView.clickIndex).like_count = info.like_count;
		recordView.praiseView.mediaInfo
				.get(recordView.praiseView.clickIndex).appraise = info.appraise;
		recordView.praiseView.mediaInfo
				.get(recordView.praiseView.clickIndex).comment_count = info.comment_count;
		recordView.praiseView.notifyDataSetChanged();
			}
			
		}
	}
}
