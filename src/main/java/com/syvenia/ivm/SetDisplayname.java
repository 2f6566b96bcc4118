/*
 * A dialog that changes the signed-in user's display name. A name of at least four characters is
 * written to the local user table and broadcast as sendNewDisplayname with the user's id and
 * gender. It is then copied into MyProfile.user and sent to HttpConnService with the
 * UpdateDisplayName command; shorter names only show a toast.
 */
package com.syvenia.ivm;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.syvenia.common.util.Constants;
import com.syvenia.db.User;
import com.syvenia.db.UserDao;

public class SetDisplayname extends Dialog {

	private Button exitButton, saveNameButton;
	private EditText usernameEditText;
	public String android_id;
	/**
	 * Read from MyProfile when the dialog object is built, so if MyProfile.user is later set to
	 * another object this field still points to the old one.
	 */
	public User u = MyProfile.getInstance().user;

	public SetDisplayname(Context context) {
		super(context);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		android_id = Settings.Secure.getString(getContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);

		setContentView(R.layout.setname);

		saveNameButton = (Button) findViewById(R.id.logindialog_loginButton);
		exitButton = (Button) findViewById(R.id.logindialog_exitAppButton);
		usernameEditText = (EditText) findViewById(R.id.newDispalyname);

		setTitle(R.string.newdisplayname);

		
		exitButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				SetDisplayname.this.dismiss();
			}

		});

		saveNameButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				String name = usernameEditText.getText().toString();
				// For example, "Bob" gets a toast and the dialog stays open, while "Bobby" is
				// saved.
				if (name.length() < 4) {
					Toast.makeText(getContext(), R.string.atlfc, Toast.LENGTH_LONG).show();
				} else {
					SetDisplayname.this.dismiss();
					// The update object carries only the id and the new name; the gender sent
					// later comes from u.
					User upduser = new User();
					upduser.setUserId(u.getUserId());
					upduser.setDisplayName(usernameEditText.getText()
							.toString());

					UserDao userdao = new UserDao(MyProfile.getInstance().myContext);
					userdao.update(upduser);

					// The same intent is broadcast locally and also passed as the command payload
					// to HttpConnService.
					Intent sendNewDisplayname = new Intent();
					sendNewDisplayname.setAction("sendNewDisplayname");
					sendNewDisplayname.putExtra("id",u.getUserId());
					sendNewDisplayname.putExtra("NewDisplayname", usernameEditText.getText().toString());
					sendNewDisplayname.putExtra("gender",u.getGender());
					getContext().sendBroadcast(sendNewDisplayname);
					
					u.setDisplayName(upduser.getDisplayName());
					MyProfile.getInstance().user = u;
					HttpConnService.getInstance().startCommand(
							Constants.UpdateDisplayName, sendNewDisplayname);
				
					}
			}

		});

	}

}
