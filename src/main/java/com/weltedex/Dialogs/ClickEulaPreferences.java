/*
 * Shows the HTML-formatted EULA string in a preference dialog whose body is a scroll view holding
 * a single text view, with only an OK positive button set. Html.fromHtml turns the markup into
 * spans, and the scroll view lets long text fit the dialog.
 */
package com.weltedex.Dialogs;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beldeza.R;

public class ClickEulaPreferences extends DialogPreference {
	private final Context mContext;

	public ClickEulaPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setPositiveButtonText(R.string.ok);

	}

	@Override
	protected View onCreateDialogView() {
		ScrollView scrollView = new ScrollView(getContext());
		// setPadding takes raw pixels, so these margins shrink on denser screens.
		scrollView.setPadding(16, 4, 16, 4);

		TextView mMessageText = new TextView(getContext());
		String message = mContext.getString(R.string.eula);
		mMessageText.setText(Html.fromHtml(message),
				TextView.BufferType.SPANNABLE);
		mMessageText.setGravity(Gravity.CLIP_HORIZONTAL);
		scrollView.addView(mMessageText);

		return scrollView;
	}
}
