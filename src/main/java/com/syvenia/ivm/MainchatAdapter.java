/*
 * Turns a list of maps into chat summary rows, each showing a friend's display name, the sessionId
 * value, a preview of the latest message and an avatar read from external storage. Each map must
 * hold non-null friendDisplayName, sessionId, latestMsgBody and friendUserId values, since each is
 * read with toString().
 */
package com.syvenia.ivm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class MainchatAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Map<String, Object>> mData;

	public MainchatAdapter(Context context, List<Map<String, Object>> mData) {
		this.mInflater = LayoutInflater.from(context);
		this.mData = mData;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		// convertView is ignored, so each call inflates a new row.
		convertView = mInflater.inflate(R.layout.main_chat_items, null);
		ImageView ivUserHead=(ImageView) convertView.findViewById(R.id.mainchat_userhead);
		TextView tvdisplayname= (TextView) convertView.findViewById(R.id.mainchat_displayname);
		TextView tvlasttalktime = (TextView) convertView.findViewById(R.id.mainchat_lasttalktime);
		TextView tvlastmsg = (TextView) convertView.findViewById(R.id.mainchat_lastmessage);
		
		Map<String, Object> temp = this.mData.get(position);
		//用户昵称
		tvdisplayname.setText(temp.get("friendDisplayName").toString());
		tvlasttalktime.setText(temp.get("sessionId").toString());
		/**
		 * 如果最后一条聊天记录是图片或者语音，在聊天首页显示【图片】、【语音】
		 */
		//文件名
		String latestMsgBody = temp.get("latestMsgBody").toString();
		//截取文件名后面的.png  或 .m4a 就把图片和语音验证出来了
		int ImageStart;
		// The image check takes the last four characters, e.g. a.png (length 5) gives .png and
		// shows [Image]; a body shorter than four is taken whole and can never match.
		if(latestMsgBody.length()<4){
			ImageStart =0;
		}else{
			ImageStart = latestMsgBody.length()-4;		
		}
		int ImageEnd = latestMsgBody.length();
		int VoiceStart ;
		// The voice check compares the four characters before the last four: clip.m4a.tmp (length
		// 12) yields positions 4 to 7, .m4a, and shows [Voice]; under 8 characters the range
		// starts at 0.
		if(latestMsgBody.length()<8){
			VoiceStart = 0;
		}else{
			VoiceStart= latestMsgBody.length()-8;		
		}
		int VoiceEnd = latestMsgBody.length()<4 ? 0 : latestMsgBody.length()-4;
		String suffixImage = latestMsgBody.substring(ImageStart, ImageEnd);
		String suffixVoice = latestMsgBody.substring(VoiceStart, VoiceEnd);
		Log.v("suffixVoice",suffixVoice);
		if(suffixImage.equals(".png")){
			tvlastmsg.setText("[Image]");
		}else if(suffixVoice.equals(".m4a")){
			tvlastmsg.setText("[Voice]");
		}else{
			tvlastmsg.setText(latestMsgBody);
		}
		
		Bitmap bit = BitmapFactory.decodeFile("/sdcard/profilepic_"+ temp.get("friendUserId").toString() + "_small.png");
		// A missing or undecodable file gives null, and the row keeps the layout's default
		// background.
		if (bit != null) {
			Drawable drawable = new BitmapDrawable(bit);
			ivUserHead.setBackgroundDrawable(drawable);
		}
		
		return convertView;
	}

}
