/*
 * Shows a two-row gender picker and saves the choice. onCreate reads the first stored user and
 * maps its gender code to the row to check: 1 to row 0, 2 to row 1, and 0 to none. Tapping a row
 * stores gender 1 or 2 in the user table and replaces MyProfile.user. It then broadcasts
 * sendgender, sends UpdateGender to HttpConnService and closes the screen. onDestroy removes the
 * updategender entry from HttpConnService.
 */
package com.syvenia.ivm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvenia.common.util.Constants;
import com.syvenia.db.User;
import com.syvenia.db.UserDao;

import java.util.HashMap;
import java.util.List;

public class SetGender extends Activity {

	private ListView listView;
	private Button btn_back;
	/**
	 * The row shown as checked, with -1 checking none; a gender code other than 0, 1 or 2 leaves
	 * the default 0, so Male is checked.
	 */
	private int cur_pos;
	private int sex;
	public User u = MyProfile.getInstance().user;
	private String notifyName = "updategender";

	/**
	 * Only its length sets the row count; the labels come from string resources.
	 */
	private String[] texts = new String[] { "Male", "Female" };

	@Override
	protected void onDestroy() {
		// The entry to remove is named by a map whose NotifyName is updategender.
		MyActivity notify = new MyActivity();
		HashMap<String, Object> acMap = new HashMap<String, Object>();
		acMap.put("NotifyName", notifyName);
		notify.notify = acMap;
		HttpConnService.getInstance().removeActivity(notify);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setgender);

		final UserDao dao = new UserDao(getBaseContext());
		List<User> user = dao.getUser();
		// Needs at least one stored user and takes the first as the signed-in user.
		u = user.get(0);
		if (u.getGender() == 1) {
			cur_pos = 0;

		} else if (u.getGender() == 2) {
			cur_pos = 1;
		} else if (u.getGender() == 0) {
			cur_pos = -1;
		}

		btn_back = (Button) findViewById(R.id.setgender_back_btn);

		btn_back.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				SetGender.this.finish();
			}
		});

		listView = (ListView) findViewById(R.id.genderListview);
		listView.setAdapter(new genderAdapter(getBaseContext()));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				UserDao dao = new UserDao(getBaseContext());
				List<User> user = dao.getUser();
				u = user.get(0);
				String uid = u.getUserId();
				cur_pos = position;
				// Row 0 means gender code 1 and row 1 means gender code 2.
				if (position == 0) {
					sex = 1;

				} else if (position == 1) {
					sex = 2;
				}

				// Only id and gender are set on this object, and the same object becomes
				// MyProfile.user.
				User updatedUser = new User();
				updatedUser.setUserId(uid);
				updatedUser.setGender(sex);
				dao.update(updatedUser);

				MyProfile.getInstance().user = updatedUser;
				SetGender.this.finish();
				Intent sendgender = new Intent();
				sendgender.setAction("sendgender");
				// Sends the row index, not the gender code; picking Female broadcasts 1 here while
				// the server command below gets 2.
				sendgender.putExtra("gender", cur_pos);
				getBaseContext().sendBroadcast(sendgender);

				SetGender.this.finish();
				Intent itent = new Intent();
				itent.putExtra("id", u.getUserId());
				// The display name comes from the user read before the update.
				itent.putExtra("displayname", u.getDisplayName());
				itent.putExtra("gender", sex);
				HttpConnService.getInstance().startCommand(Constants.UpdateGender, itent);
			}

		});

	}

	private class genderAdapter extends BaseAdapter {
		private Context mContext;

		public genderAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return texts.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.genderitems, null);
			ItemViewCache viewCache = new ItemViewCache();
			viewCache.mTextView = (TextView) view.findViewById(R.id.gendertext);

			ImageView img = (ImageView) view.findViewById(R.id.image);
			switch (position) {
			case 0:
				viewCache.mTextView.setText(R.string.male);
				break;
			case 1:
				viewCache.mTextView.setText(R.string.female);
				break;
			}
			// Only the row matching cur_pos gets the check image; the others keep the layout's
			// default.
			if (position == cur_pos) {
				img.setImageResource(R.drawable.btn_check);
			}
			return view;

		}

	}

	private static class ItemViewCache {
		public TextView mTextView;
	}

}
