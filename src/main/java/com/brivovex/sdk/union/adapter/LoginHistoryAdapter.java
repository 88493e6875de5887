/*
 * Feeds the login history drop-down: each row shows a saved account's name and time and has a
 * clear button. The list comes from the constructor or setUserList and sits in a static field
 * shared by all instances. The clear button removes the account through UserManager, then tells
 * LoginFragment to close the popup, clear inputs for that name and reload the list.
 */
package com.brivovex.sdk.union.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.ui.LoginFragment;
import com.brivovex.sdk.union.ui.ThrottledClickListener;
import com.brivovex.sdk.union.ui.resource.ResourceUtil;

import java.util.List;
import java.util.Map;

public class LoginHistoryAdapter extends BaseAdapter {
	private Context context;
	private Activity activity;
	/**
	 * Row count, capped at 3 and set only in the constructor.
	 */
	private int count;
	/**
	 * Static, so setUserList changes what every adapter instance reads; the list must stay at
	 * least count entries long.
	 */
	static List<Map<String, Object>> userList = null;

	public LoginHistoryAdapter(Activity activity,
			List<Map<String, Object>> users) {
		super();
		this.context = activity;
		this.activity = activity;
		userList=users;
		// Example: five saved users show three rows, two users show two.
		if(users.size()>3){
			count=3;
		}else{
			count=users.size();
		}
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the row map; row data is read from userList.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Rows are inflated once and their views cached in a ViewHolder tag, so recycled rows skip
		// the findViewById lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(ResourceUtil.getLayout(activity, "yw_lv_login_unfold"), parent, false);

			holder = new ViewHolder();
			holder.userNameView = convertView.findViewById(ResourceUtil.getId(activity, "yw_login_unfold_user_name"));
			holder.timeView = convertView.findViewById(ResourceUtil.getId(activity, "yw_login_unfold_time"));
			holder.clearButton = convertView.findViewById(ResourceUtil.getId(activity, "yw_login_unfold_clear"));

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Each row map must hold name and time_2 entries; toString on a missing one throws.
		holder.userNameView.setText(userList.get(position).get("name")
				.toString());
		holder.timeView.setText(userList.get(position).get("time_2").toString());

		// A fresh listener is set on every bind so a recycled button acts on the position it now
		// shows.
		holder.clearButton.setOnClickListener(new ThrottledClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				// The account is deleted before the list is refreshed so the reload no longer
				// contains it.
				UserManager.getInstance().removeUser(activity,
						userList.get(position).get("name").toString());
				LoginFragment.dismissAccountPopup();
				LoginFragment.clearInputsFor(userList.get(position).get("name").toString());
				LoginFragment.refreshAccountList();
			}
		});

		return convertView;
	}

	private class ViewHolder {
		public TextView userNameView;
		public TextView timeView;
		public Button clearButton;
	}

	public static void setUserList(List<Map<String, Object>> userList) {
		LoginHistoryAdapter.userList = userList;
	}
}
