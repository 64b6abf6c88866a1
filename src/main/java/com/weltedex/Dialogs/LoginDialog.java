/*
 * Lets the user pick one of the device accounts passed in, shown by name in a list, and reports
 * the choice through onFinishListener. getInstance stores the accounts in the fragment arguments,
 * and onCreateView reads them back to fill the list. A tap on an account sends its name to finish
 * and dismisses the dialog, while cancelling calls cancel instead. A separate email label toggles
 * an animated help text.
 */
package com.weltedex.Dialogs;

import android.accounts.Account;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldeza.R;

import java.util.ArrayList;
import java.util.List;

public class LoginDialog extends DialogFragment {
	/**
	 * Filled in onCreateView from the arguments; the adapter and click handler read from it by
	 * position.
	 */
	private List<Account> list;
	/**
	 * Held only in a field, not in the arguments, so a recreated fragment has no listener until
	 * setFinishListener is called again.
	 */
	private onFinishListener listener;
	private TextView tvEmailText;
	
	
	
	public static LoginDialog getInstance(Account[] acc){
		LoginDialog f = new LoginDialog();
		Bundle args = new Bundle();
		// Stored under the key onCreateView reads, so the accounts survive fragment recreation.
		args.putParcelableArray("accounts", acc);
		f.setArguments(args);
		return f;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle("Title!");
		View v = inflater.inflate(R.layout.login_dialog, null);
		ListView listView = (ListView) v.findViewById(R.id.listView);
		TextView tvEmail = (TextView) v.findViewById(R.id.tw_email);
		tvEmailText = (TextView)v.findViewById(R.id.tw_email_text);
		
		// Needs the "accounts" entry that getInstance stores. If that entry is missing, this loop
		// fails.
		// Once the arguments have been parcelled (the fragment recreated), the array comes back as
		// Parcelable[], so each entry is cast on its own.
		Parcelable [] accounts = getArguments().getParcelableArray("accounts");
		list = new ArrayList<Account>();
		for (Parcelable account  : accounts) {
			list.add((Account) account);
		}
		listView.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public Object getItem(int position) {
				return list.get(position);
			}

			@Override
			public long getItemId(int id) {
				return id;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View rowView = inflater.inflate(R.layout.login_email_item,
						parent, false);
				TextView textView = (TextView) rowView
						.findViewById(R.id.textView);
				// Only the account name is shown, the same value later passed to finish.
				textView.setText(list.get(position).name);
				return rowView;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (listener != null) {
					// dismiss() does not route through onCancel, so a picked account triggers
					// finish only, never cancel.
					listener.finish(list.get(position).name);
				}
				dismiss();
			}
		});
		
		tvEmail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Showing sets the text visible before the enter animation; hiding starts the exit
				// animation and then sets it invisible.
				if (tvEmailText.getVisibility() == View.INVISIBLE) {
					tvEmailText.setVisibility(View.VISIBLE);
					Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.login_email_anim_1);
					tvEmailText.startAnimation(animation);
				}else {
					Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.login_email_amin_2);
					tvEmailText.startAnimation(animation);
					tvEmailText.setVisibility(View.INVISIBLE);
				}
			}
		});
		return v;
	}

	

	@Override
	public void onCancel(DialogInterface dialog) {
		// Reached when the dialog is cancelled (back or outside touch), not when an account is
		// picked.
		if (listener != null) {
			listener.cancel();
		}
		super.onCancel(dialog);
	}

	public interface onFinishListener {
		public void finish(String email);
		public void cancel();
	}

	public void setFinishListener(onFinishListener l) {
		listener = l;
	}
}
