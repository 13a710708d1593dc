/*
 * Builds a small form dialog at runtime and reports what the user entered when a button is
 * pressed. The add methods on the dialog forward to the inner EnterView, which appends rows to its
 * middle section and labels each row with a string tag. When a button is clicked, its handler
 * walks those rows in the order they were added. It collects edit texts, checkbox states and
 * checked radio IDs into lists and hands them, with the button's index, to an EnterClickListener.
 * getEditText and getTextView find widgets by walking the same tags.
 */
package com.melvonix.exchange.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvonix.exchange.utils.Utils;

import java.util.ArrayList;

public class EnterWindow extends Dialog {
	private Context context;
	/**
	 * Screen width in pixels, read once in Init; it sizes both the form and every button.
	 */
	private int width;
	public EnterView mEnterView;
	public EnterWindow(Context context) {
		super(context);
		this.context = context;
		Init();
	}


	@SuppressWarnings("deprecation")
	private void Init() {
		setCanceledOnTouchOutside(true);
		width = Utils.getWidthPixels(context);
		mEnterView = new EnterView(context);
		// With a 1080-px screen the inner view asks for 594 px, and the content params passed to
		// the dialog ask for 885 px.
		mEnterView.setLayoutParams(new LinearLayout.LayoutParams((int) (width * 0.55),
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(mEnterView, new LinearLayout.LayoutParams((int) (width * 0.82),
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public class EnterView extends LinearLayout {
		/**
		 * mTop is hidden and nothing here fills it; mContent holds the tagged rows; mBottom
		 * becomes visible once the first button row is added.
		 */
		LinearLayout mTop, mContent, mBottom;
		/**
		 * Style 1 gives dark gray label text, and any other value gives white text with a black
		 * shadow. It is read only when addTextView runs, so setStyle must come before the labels
		 * it should affect.
		 */
		int style = 1;

		public EnterView(Context context) {
			super(context);
			Init();
		}

		private void Init() {
			setOrientation(VERTICAL);
			mTop = new LinearLayout(getContext());
			mTop.setGravity(Gravity.CENTER);
			mTop.setVisibility(View.GONE);
			mContent = new LinearLayout(getContext());
			mContent.setPadding(Utils.dipTopx(getContext(), 20), 0,
					Utils.dipTopx(getContext(), 20),
					Utils.dipTopx(getContext(), 10));
			mContent.setOrientation(VERTICAL);
			mBottom = new LinearLayout(getContext());
			mBottom.setGravity(Gravity.CENTER);
			mBottom.setVisibility(View.GONE);
			addView(mTop);
			addView(mContent);
			addView(mBottom);
		}

		public void setStyle(int style) {
			this.style = style;
		}

		public void addEditText(String mHeader, String mHint, String mText,
				boolean isPassword) {
			LinearLayout mLayout = new LinearLayout(getContext());
			// The click handler and getEditText look for this tag, and they expect the header
			// TextView at child 0 and the EditText at child 1.
			mLayout.setTag("EditText");
			mLayout.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			mLayout.setGravity(Gravity.CENTER_VERTICAL);
			mLayout.setPadding(0, Utils.dipTopx(getContext(), 13), 0, 0);
			// The header TextView is added even when the header is empty, which keeps the EditText
			// at child index 1.
			TextView mTextView = new TextView(getContext());
			if (!Utils.isEmpty(mHeader)) {
				mTextView.setPadding(0, 0,
						Utils.dipTopx(getContext(), 13), 0);
				mTextView.setText(mHeader);
			}
			mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			mLayout.addView(mTextView);

			EditText et = new EditText(getContext());
			// Weight 1 lets the edit field take whatever width the header leaves in the row.
			et.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, 1));
			et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			et.setHint(mHint);
			if (isPassword)
				et.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			if (mText != null) {
				et.setText(mText);
				// Puts the cursor after any prefilled text.
				et.setSelection(mText.length());
			}
			mLayout.addView(et);
			mContent.addView(mLayout);
		}

		public void addTextView(String mText) {
			TextView mTextView = new TextView(getContext());
			// Only these tagged labels are returned by getTextView; header labels inside edit rows
			// carry no tag and are skipped.
			mTextView.setTag("TextView");
			mTextView.setPadding(Utils.dipTopx(getContext(), 13),
					Utils.dipTopx(getContext(), 5), 0, 0);
			mTextView.setText(mText);
			if (style == 1) {
				mTextView.setTextColor(0xff333333);
			} else {
				mTextView.setTextColor(Color.WHITE);
				mTextView.setShadowLayer(2, 0, 0, Color.BLACK);
			}
			mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			mContent.addView(mTextView);
		}

		public void addCheckBox(String mText) {
			LinearLayout mLayout = new LinearLayout(getContext());
			mLayout.setTag("CheckBox");
			mLayout.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			mLayout.setGravity(Gravity.CENTER_VERTICAL);
			mLayout.setPadding(Utils.dipTopx(getContext(), 13),
					Utils.dipTopx(getContext(), 7), 0, 0);
			CheckBox cb = new CheckBox(getContext());
			cb.setText(mText);
			cb.setTextColor(Color.WHITE);
			cb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			cb.setShadowLayer(2, 0, 0, 0xfff18f08);
			mLayout.addView(cb);
			mContent.addView(mLayout);
		}

		public void addRadioGroup(String[] group) {
			ScrollView sv = new ScrollView(getContext());
			sv.setTag("RadioGroup");
			// With more than seven options the group scrolls inside a fixed 300 dp height; with
			// seven or fewer it wraps its content.
			if (group.length > 7)
				sv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
						Utils.dipTopx(getContext(), 300)));
			else
				sv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));
			LinearLayout mLayout = new LinearLayout(getContext());
			mLayout.setGravity(Gravity.CENTER_VERTICAL);
			mLayout.setPadding(Utils.dipTopx(getContext(), 13),
					Utils.dipTopx(getContext(), 7), 0, 0);
			RadioGroup radiogroup = new RadioGroup(getContext());
			for (int i = 0; i < group.length; i++) {
				RadioButton radio = new RadioButton(getContext());
				radio.setText(group[i]);
				radio.setTextColor(Color.WHITE);
				radio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				radio.setShadowLayer(2, 0, 0, Color.BLACK);
				// Each button's ID equals its option index, so getCheckedRadioButtonId reports the
				// chosen index, and the first option starts checked.
				radio.setId(i);
				radiogroup.addView(radio);
				if (i == 0)
					radio.setChecked(true);
			}
			mLayout.addView(radiogroup);
			sv.addView(mLayout);
			mContent.addView(sv);
		}

		public void addEnterButton(String[] buttons,
				final EnterClickListener mListener) {
			// -1 means no background, because only positive values are applied as a drawable
			// resource.
			addEnterButton(buttons, -1, mListener);
		}

		public void addEnterButton(String[] buttons, int bg,
				final EnterClickListener mListener) {
			mBottom.setVisibility(View.VISIBLE);
			final LinearLayout mLayout = new LinearLayout(getContext());
			if (bg > 0)
				mLayout.setBackgroundResource(bg);
			mLayout.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			mLayout.setPadding(0, Utils.dipTopx(getContext(), 10), 0,
					Utils.dipTopx(getContext(), 7));

			mLayout.setGravity(Gravity.CENTER_VERTICAL);
			// Each call adds a separate row to mBottom, and each button's index counts only within
			// this call's array.
			for (int i = 0; i < buttons.length; i++) {
				final String text = buttons[i];
				LinearLayout mLayout2 = new LinearLayout(mLayout.getContext());
				// Weight 1 gives every wrapper an equal share of the row, with its button centred
				// in it.
				mLayout2.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						1));
				mLayout2.setGravity(Gravity.CENTER);

				final Button bt = new Button(mLayout.getContext());
				// A 1080-px screen gives 1080 * 150 / 480 = 337 px per button after integer
				// division.
				bt.setWidth(width * 150 / 480);
				// the tag holds the button index reported to the listener
				bt.setTag(i);
				bt.setText(text);
				bt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				bt.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Rows are read in the order they were added, and each list keeps that
						// order for its own kind. For example, two edit rows and one radio group
						// give mText two entries, mRadio one entry, and leave mCheck empty.
						int count = mContent.getChildCount();
						ArrayList<String> mText = new ArrayList<String>();
						ArrayList<Boolean> mCheck = new ArrayList<Boolean>();
						ArrayList<Integer> mRadio = new ArrayList<Integer>();
						for (int i = 0; i < count; i++) {
							Object obj = mContent.getChildAt(i).getTag();
							if (obj != null
									&& obj.toString().equals("EditText")) {
								LinearLayout mLayout = (LinearLayout) mContent
										.getChildAt(i);
								EditText mEditText = (EditText) mLayout
										.getChildAt(1);
								// Appending "" turns the Editable into a String snapshot.
								mText.add(mEditText.getText() + "");
							}
							if (obj != null
									&& obj.toString().equals("CheckBox")) {
								LinearLayout mLayout = (LinearLayout) mContent
										.getChildAt(i);
								CheckBox mCheckBox = (CheckBox) mLayout
										.getChildAt(0);
								mCheck.add(mCheckBox.isChecked());
							}
							if (obj != null
									&& obj.toString().equals("RadioGroup")) {
								ScrollView sv = (ScrollView) mContent
										.getChildAt(i);
								LinearLayout mLayout = (LinearLayout) sv
										.getChildAt(0);
								RadioGroup mRadioGroup = (RadioGroup) mLayout
										.getChildAt(0);
								mRadio.add(mRadioGroup
										.getCheckedRadioButtonId());
							}
						}
						// With no listener a click does nothing, and this handler never dismisses
						// the dialog.
						if (mListener != null)
							mListener.onClick(mText, mCheck, mRadio, Integer
									.parseInt(bt.getTag().toString()));
					}
				});
				mLayout2.addView(bt);
				mLayout.addView(mLayout2);
			}

			mBottom.addView(mLayout);
		}

	}

	/**
	 * This forwards to the inner view, so it only affects labels added after the call.
	 */
	public void setStyle(int style) {
		mEnterView.setStyle(style);
	}


	public void addTitle(String mText) {
		setTitle(mText);
	}

	public void addEditText(String mHeader, String mHint, String mText,
			boolean isPassword) {
		mEnterView.addEditText(mHeader, mHint, mText, isPassword);
	}

	public void addTextView(String mText) {
		mEnterView.addTextView(mText);
	}

	public void addCheckBox(String mText) {
		mEnterView.addCheckBox(mText);
	}

	public void addRadioGroup(String[] group) {
		mEnterView.addRadioGroup(group);
	}

	public void addEnterButton(String[] buttons,
			final EnterClickListener mListener) {

		mEnterView.addEnterButton(buttons, mListener);
	}

	public void addEnterButton(String[] buttons, int bg,
			final EnterClickListener mListener) {

		mEnterView.addEnterButton(buttons, bg, mListener);
	}

	/**
	 * Returns the live EditText widgets in the order they were added, so callers can read or
	 * change them directly.
	 */
	public ArrayList<EditText> getEditText() {
		int count = mEnterView.mContent.getChildCount();
		ArrayList<EditText> mET = new ArrayList<EditText>();
		for (int i = 0; i < count; i++) {
			Object obj = mEnterView.mContent.getChildAt(i).getTag();
			if (obj != null && obj.toString().equals("EditText")) {
				LinearLayout mLayout = (LinearLayout) mEnterView.mContent
						.getChildAt(i);
				EditText mEditText = (EditText) mLayout.getChildAt(1);
				mET.add(mEditText);
			}
		}
		return mET;
	}

	public ArrayList<TextView> getTextView() {
		int count = mEnterView.mContent.getChildCount();
		ArrayList<TextView> mEv = new ArrayList<TextView>();
		for (int i = 0; i < count; i++) {
			Object obj = mEnterView.mContent.getChildAt(i).getTag();
			if (obj != null && obj.toString().equals("TextView")) {
				TextView mTextView = (TextView) mEnterView.mContent
						.getChildAt(i);
				mEv.add(mTextView);
			}
		}
		return mEv;
	}

	/**
	 * The lists are filled as in the button's click handler, and buttonIndex is the position
	 * within the array passed to the addEnterButton call that created the button.
	 */
	public interface EnterClickListener {
		public void onClick(ArrayList<String> mTextView,
				ArrayList<Boolean> mCheck, ArrayList<Integer> mRadio,
				int buttonIndex);
	}

	@Override
	public void show() {
		super.show();
	}

}
