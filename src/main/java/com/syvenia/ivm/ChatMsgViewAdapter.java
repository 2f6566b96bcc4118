/*
 * Binds a list of ChatMessage objects to chat rows, with a left layout for messages whose in/out
 * flag is 0 and a right layout for any other value. getView picks the layout and caches the child
 * views in a ViewHolder stored as the row's tag. It then shows a send time only on the first row
 * or when at least 150 seconds have passed since the previous row, and loads an avatar from
 * external storage. Finally it fills the body by message type: 0 text, 1 image, 2 voice, 3 video.
 * A missing received image is fetched by DownloadImgTask, which writes back only if the row still
 * holds the same message.
 */
package com.syvenia.ivm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvenia.db.ChatMessage;
import com.syvenia.db.MessageSession;
import com.syvenia.db.MessageSessionDB;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;

public class ChatMsgViewAdapter extends BaseAdapter {
	private static final String TAG = ChatMsgViewAdapter.class.getSimpleName();
	
	private List<ChatMessage> coll; // 消息对象数组
	private LayoutInflater mInflater;
	/**
	 * Reassigned on every getView call, so it holds whichever row was bound last.
	 */
	public ChatMessage entity ;
	public ChatMessage entity1;
	private Context ctx;
	public String imagename;
	public String largeimage;
	public String largeimage1;
	private MessageSession msgsession;
	public String msession;
	public Bitmap bit;
	public Bitmap bit0;
	public Bitmap bit2;
	public String voiceName;
	public String voiceNamepath;
	public String vedioName;
	public String vedioNamebendi;
	public String voiceContent;
	/**
	 * Message IDs parsed as epoch milliseconds for the time-gap check; these fields are shared
	 * across calls and overwritten for each row.
	 */
	public Long newsendtime;
	public Long oldsendtime;
	public Long initsendtime;
	
	/**
	 * getItemViewType returns these values, and they must stay within 0 to getViewTypeCount()-1
	 * for ListView recycling to work.
	 */
	public interface IMsgViewType {
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
	}
    
	/**
	 * 构造器
	 * 
	 * @param context
	 */
	public ChatMsgViewAdapter(Context context, List<ChatMessage> coll) {
		ctx = context;
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return coll.size();
	}

	@SuppressWarnings("unchecked")
	public Object getItem(int position) {
		return coll.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * An in/out value of 0 means a received message, and any other value maps to the right-hand
	 * type. This must match the layout choice in getView, so that a recycled convertView always
	 * has the matching layout.
	 */
	public int getItemViewType(int position) {
		ChatMessage entity = coll.get(position);

        if (entity.getMsgInOrOut() == 0) {
            return IMsgViewType.IMVT_COM_MSG;
        }else{
            return IMsgViewType.IMVT_TO_MSG;
        }
	}

	/**
	 * Must equal the number of distinct values getItemViewType can return, so the list keeps
	 * separate recycle pools for left and right rows.
	 */
	public int getViewTypeCount() {
		return 2;
	}
	

	public View getView(int position, View convertView, ViewGroup parent) {
		entity = coll.get(position);
         
		final MessageSessionDB multDB = new MessageSessionDB(ctx);
		
		Integer isComMsg = entity.getMsgInOrOut();
		ViewHolder viewHolder ;
		
		// Inflate only when no recycled row is offered; on reuse, the ViewHolder saves repeating
		// findViewById.
		if (convertView == null) {
			if (isComMsg == 0) {
				convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
			}else{
				convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
			}
			viewHolder = new ViewHolder();
			viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
			viewHolder.tvImageView = (ImageView) convertView.findViewById(R.id.iv_userhead);
		
			//被回复的消息内容
			viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
			
			viewHolder.image = (ImageView) convertView.findViewById(R.id.tv_imgv);
			viewHolder.tv = (TextView) convertView.findViewById(R.id.tv_tv);
			
			viewHolder.isComMsg = isComMsg;
			
			convertView.setTag(viewHolder);
          
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Tags the content view with the message it now shows. DownloadImgTask compares against
		// this tag to detect that a recycled row has moved on to another message.
		viewHolder.tvContent.setTag(entity);
		
		if (isComMsg == 0) 
		{
			
			String friendId = entity.getFriendUserID();
			//时间
			 if (position == 0) {
					// 第一次
					initsendtime = Long.parseLong(entity.getMsgID());
					
					// The message ID doubles as the send time in milliseconds. A non-numeric ID
					// throws NumberFormatException here, because this branch has no catch.
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
					
					Date senddate = new Date(initsendtime);
					
					String senddateSdf = sdf.format(senddate);
					Log.v("第一次接收消息时候的时间", senddateSdf);
					
					viewHolder.tvSendTime.setText(senddateSdf);
		//第一次设置时间的显示
					viewHolder.tvSendTime.setVisibility(View.VISIBLE);
					
				}
				//判断两条消息点时间戳
				else
				{
					
					newsendtime = Long.parseLong(entity.getMsgID());
					oldsendtime = Long.parseLong(coll.get(position-1).getMsgID());
					
					// Example: a previous ID of 1,000,000 and this ID of 1,120,000 give 120,000
					// ms, under the 150,000 ms (150 s) threshold, so the time is hidden. An ID of
					// 1,200,000 would give 200,000 and show it. A negative gap also hides the
					// time.
					Long timer = newsendtime - oldsendtime;
					
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
					
					Date senddate = new Date(newsendtime);
					
					String senddateSdf = sdf.format(senddate);
					//如果时间戳在150秒以内就不显示时间，否则就显示；
					if (timer<150000) {
						viewHolder.tvSendTime.setVisibility(View.GONE);
						
					}
					else
					{
						viewHolder.tvSendTime.setText(senddateSdf);
						viewHolder.tvSendTime.setVisibility(View.VISIBLE);
					}
				}
				//新接受到的消息放头像
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// The first decode only fills opts with the image's width and height. The sample
				// size is computed from them, so the second decode loads a scaled-down bitmap
				// instead of the full file.
				opts.inJustDecodeBounds = true;
				// The avatar comes from a fixed file name built from the friend ID. If the file is
				// absent or unreadable, decodeFile returns null and the default head image is
				// used.
				String imgurl1 = "/sdcard/profilepic_" + friendId +"_small.png";
				BitmapFactory.decodeFile(imgurl1, opts);
				opts.inSampleSize =  Size.computeSampleSize(opts, -1, 38400);
				opts.inJustDecodeBounds = false;
					// An OutOfMemoryError is swallowed here, leaving whatever avatar the recycled
					// row already had.
					try {
					bit = BitmapFactory.decodeFile(imgurl1, opts);

					if (bit != null) {
					Drawable drawable = new BitmapDrawable(bit);
					
					viewHolder.tvImageView.setBackgroundDrawable(drawable);
					} else {
					Bitmap bit1 = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.headimage_default);
					Drawable drawable = new BitmapDrawable(bit1);
					viewHolder.tvImageView.setBackgroundDrawable(drawable);
					}
					} catch (OutOfMemoryError oomE) {
					}
		
			 switch (entity.getType()) {
				 case 0:{
					 //接受到的是文字的时候
				     viewHolder.tvContent.setCompoundDrawables(null, null, null, null);
				     // Clearing the drawable and the listener matters because a recycled row may
				     // last have shown an image or video message.
				     viewHolder.tvContent.setOnClickListener(null);
				     viewHolder.image.setVisibility(View.INVISIBLE);
				     viewHolder.tv.setVisibility(View.INVISIBLE);
					 
					 viewHolder.tvContent.setText(entity.getTextContent());
					 break;
				 }
				
				 case 1:{
				 	//接受到图片消息
					String smallimageurl = entity.getTextContent();
					Log.v("ChatAdapter_smalliamgeurl!!!!!!!!!!!!!!!!",smallimageurl);
				    String[] outString = smallimageurl.split("/");
					for (int i = 0; i < outString.length; i++){
					System.out.println(outString[i].toString() + "-----------");
					}
					// Example: content ending in '/ab_12_34_small.png' gives imagename
					// 'ab_12_34_small.png', which is looked up directly under /sdcard/.
					imagename = outString[outString.length-1];
					Log.v("接收到的图片名称!!!!!!!!!!!!!!!!", imagename);
				    //在sdcard里面获取图片,并加载到相应的view上面
				    BitmapFactory.Options opts1 = new BitmapFactory.Options();
		        	opts1.inJustDecodeBounds = true;
					BitmapFactory.decodeFile("/sdcard/"+ imagename, opts1);
					opts1.inSampleSize = Size.computeSampleSize(opts1, -1, 38400);
					opts1.inJustDecodeBounds = false;
					try {
					bit0 = BitmapFactory.decodeFile("/sdcard/"+ imagename, opts1);
					} catch (OutOfMemoryError oomE) {
					}
					if(bit0!=null){
						
					Drawable d = new BitmapDrawable(bit0);
					d.setBounds(0, 0, 100, 100);// 设置这个图片的显示大小,这里是100*100的

					viewHolder.tvContent.setCompoundDrawables(d, null, null, null);
					viewHolder.image.setVisibility(View.INVISIBLE);
					viewHolder.tv.setVisibility(View.INVISIBLE);
					viewHolder.tvContent.setText("");
					
					 viewHolder.tvContent.setClickable(true);
					 // Keeps the first three '_'-separated parts and appends '_large.png', so
					 // 'ab_12_34_small.png' becomes 'ab_12_34_large.png'. A name with fewer than
					 // three parts throws ArrayIndexOutOfBoundsException.
					 String[] arr = imagename.split("_");
					 String largeimage = arr[0] +"_" + arr[1] + "_" +arr[2]+"_large.png";
					 Log.v("chatactivity_textviewonclick点击大图片-接收方", largeimage);
					 
					 viewHolder.tvContent.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ctx, Image1.class);
						    //通过intent传值
							intent.putExtra("image", largeimage);
							//从A界面到B界面的过程 
							ctx.startActivity(intent);
							
						}});
					}else{
						    	//SD卡上没有图片时先下载
						    	viewHolder.tvContent.setCompoundDrawables(null, null, null, null);
						    	viewHolder.tvContent.setOnClickListener(null);
						    	// The task gets the row's views and the message so it can fill
						    	// them once the image arrives. execute runs doInBackground off the
						    	// UI thread and returns at once.
						    	DownloadImgTask downloadtask = new DownloadImgTask();
								downloadtask.m_entity = entity;
								downloadtask.m_tv_content = viewHolder.tvContent;
								downloadtask.m_filename=imagename;
								downloadtask.m_image = viewHolder.image;
								downloadtask.m_tv = viewHolder.tv;

								downloadtask.execute("http://media.example/youcast/mediamessages/"+imagename);
								Bitmap bit1 = BitmapFactory.decodeFile("/sdcard/" + imagename);
								Log.v("ChatAdapter_small_bitmap!!!!!!!!!!!!!!!!", ""+bit1);
						 }
				   
					break;
					
			      }
				 case 2:{
					 viewHolder.tv.setVisibility(View.VISIBLE);
					 viewHolder.image.setBackgroundResource(R.drawable.voice_msg);
					 viewHolder.tvContent.setText("");
					 viewHolder.image.setVisibility(View.VISIBLE);
					 viewHolder.tvContent.setCompoundDrawables(null, null, null, null);
					 viewHolder.tvContent.setOnClickListener(null);
					 // Local copy captured by the click listener below.
					 String voiceContent = entity.getTextContent();
				   
					 // Voice content is '|'-separated with the duration text last; for example,
					 // 'x/y/v1.amr|8' shows '8'.
					 String[] arr2 = voiceContent.split("\\|");
					 String time = arr2[arr2.length - 1];
					 Log.v("取得的声音", time);
					 viewHolder.tv.setText(time);
					 
					 //点击imageview控件
					 viewHolder.image.setClickable(true);
					 viewHolder.image.setOnClickListener(new View.OnClickListener() {
				
						@Override
						public void onClick(View v) {
							String[] arr = voiceContent.split("/");
					        // Takes the text after the last '/', then the piece before the last
					        // '|'. For 'x/y/v1.amr|8' that gives 'v1.amr', the name passed to
					        // playvoice. Content with no '|' makes the index -1 and throws.
					        voiceNamepath = arr[arr.length - 1];
					        
							String[] arr2 = voiceNamepath.split("\\|");
							 //取得名字
							voiceName = arr2[arr2.length - 2];
							Log.v("chatactivity_textviewonclick声音接收方文件名", voiceName);
							//播放声音
				            HttpConnService.getInstance().playvoice(voiceName);
				       
						}
				    	
				    });
		   
					 break;
				 }
				 case 3:
				 {
				 	//接受时的缩略图
					Bitmap bit5 = BitmapFactory.decodeResource(ctx.getResources(),R.drawable.moviedefault);
					Drawable drawable1 = new BitmapDrawable(bit5);
					// 得到从资源文件中获取的drawable
					drawable1.setBounds(0, 0, 100, 100);// 设置这个图片的显示大小,这里是100*100的
					viewHolder.tvContent.setCompoundDrawables(drawable1,null,null,null);
					viewHolder.image.setVisibility(View.INVISIBLE);
					viewHolder.tv.setVisibility(View.INVISIBLE);
					String vedioContent = entity.getTextContent();
				   	viewHolder.tvContent.setText("");
				   	viewHolder.tvContent.setClickable(true);
				   	viewHolder.tvContent.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							// The file name after the last '/' is looked up under /mnt/sdcard/. If
							// present, it opens with an ACTION_VIEW intent typed video/mp4;
							// otherwise it is downloaded first.
							String[] arr1 =vedioContent.split("/");
							vedioName = arr1[arr1.length - 1];
							
						Log.v("chatactivity_textviewonclick点击后获得视频接收方文件名", vedioName);	
				//判断SDCARD上面是否存在要视频文件
					if (checkFileExists("/mnt/sdcard/" + vedioName)){
						Log.v("视频存在", "++++++++++++++++++");
	            	//调用第三方播放器播放视频
			        	        Intent it = new Intent(Intent.ACTION_VIEW);
			        	        Uri uri = Uri.parse("/mnt/sdcard/" + vedioName);
			        	        Log.v("chatactivity-视频播放路径--接收方", "/mnt/sdcard/" + vedioName);
			        	        it.setDataAndType(uri, "video/mp4");
			        	        ctx.startActivity(it);
	            	}else{
	           	Log.v("视频肯定不存在", "++++++++++++++++++");
	           	//如果视频不存在，那么开始下载并且播放。
	           	    Intent vedioIntent = new Intent();
	           		vedioIntent.putExtra("filename", vedioName);
				
	           	    // downloadfile runs on a background thread. onPostExecute runs on the UI
	           	    // thread after doInBackground returns, and it starts the player on the same
	           	    // path.
	           	    AsyncTask<Void, Void, Void> task1 = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						HttpConnService.getInstance().downloadfile(vedioName);
						return null;
						}
					//post执行就直接播放视频
					@Override
					protected void onPostExecute(Void result) {
						Intent it = new Intent(Intent.ACTION_VIEW);
		        	    Uri uri = Uri.parse("/mnt/sdcard/" + vedioName);
		        	    Log.v("chatactivity-视频不存在我下载完了嘛--播放路径", "/mnt/sdcard/" + vedioName);
					
		        	    it.setDataAndType(uri, "video/mp4");
			            ctx.startActivity(it);
							
		                Log.v("第一次播放不存在视频", "是不是播放了");
				}
		   	};
	   	task1.execute(null, null, null);
	    
	   	}
	}
   }); 
	  	}
	  }
	}
		
		else {

			// Outgoing rows use the signed-in user's ID for the avatar file, with the same naming
			// scheme as the friend avatar.
			String id = MyProfile.getInstance().user.getUserId();
										
			if(position == 0){
				initsendtime = Long.parseLong(entity.getMsgID());	

				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
				
				Date senddate = new Date(initsendtime);
				
				String senddateSdf = sdf.format(senddate);
				
				viewHolder.tvSendTime.setText(senddateSdf);
				
				Log.v("第一次发送的时间格式和时间", senddateSdf);
				
				viewHolder.tvSendTime.setVisibility(View.VISIBLE);
			}
			//判断两条消息点时间戳
			else
			{
				// If a later outgoing row has a non-numeric ID, the NumberFormatException is
				// caught and the send-time view keeps the text and visibility a recycled row last
				// had.
				try {
					
				newsendtime = Long.parseLong(entity.getMsgID());
				oldsendtime = Long.parseLong(coll.get(position-1).getMsgID());
				
				Long timer = newsendtime - oldsendtime;
				
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
				
				Date senddate = new Date(newsendtime);
				
				String senddateSdf = sdf.format(senddate);
				
				//如果时间戳在150秒以内就不显示时间，否则就显示；
				if (timer<150000) {
					viewHolder.tvSendTime.setVisibility(View.GONE);
					
				}else{
					viewHolder.tvSendTime.setText(senddateSdf);
					viewHolder.tvSendTime.setVisibility(View.VISIBLE);
				}
					
			} catch (NumberFormatException e) {
					e.printStackTrace();
			}
			}
			//自己的头像
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			
			String imgurl2 = "/sdcard/profilepic_" + id +"_small.png";
			BitmapFactory.decodeFile(imgurl2, opts);
			opts.inSampleSize =  Size.computeSampleSize(opts, -1, 38400);
			opts.inJustDecodeBounds = false;
			try
			{
			bit2 = BitmapFactory.decodeFile(imgurl2, opts);
			}catch (OutOfMemoryError oomE) {
			}
			if (bit2 != null) {
			Drawable drawable = new BitmapDrawable(bit2);
			viewHolder.tvImageView.setBackgroundDrawable(drawable);
			} else {
			Bitmap bit3 = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.headimage_default);
			Drawable drawable = new BitmapDrawable(bit3);
			viewHolder.tvImageView.setBackgroundDrawable(drawable);
			}
			
			switch (entity.getType()) {
			
			case 0:
			{	
			//判断是文字消息
			viewHolder.tvContent.setCompoundDrawables(null, null, null, null);
			viewHolder.tvContent.setOnClickListener(null);
			viewHolder.image.setVisibility(View.INVISIBLE);
			viewHolder.tv.setVisibility(View.INVISIBLE);
			viewHolder.tvContent.setText(entity.getTextContent());
			break;}
			case 1 :
			{
			//判断是图片消息
			
				String path = entity.getSmallImageFileName();
				// Sent images are read by the stored small-image file name instead of by parsing
				// the text content.
				BitmapFactory.Options opts1 = new BitmapFactory.Options();
				opts1.inJustDecodeBounds = true;
				
				BitmapFactory.decodeFile("/sdcard/" + path, opts1);
				opts1.inSampleSize =  Size.computeSampleSize(opts1, -1, 38400);
				opts1.inJustDecodeBounds = false;

				try
				{bit = BitmapFactory.decodeFile("/sdcard/" + path, opts1);
				}catch (OutOfMemoryError oomE) {
					bit = null;
				}
				Drawable d = new BitmapDrawable(bit);
				d.setBounds(0, 0, 100, 100);// 设置这个图片的显示大小,这里是100*100的

				viewHolder.tvContent.setCompoundDrawables(d,null,null,null);
				viewHolder.image.setVisibility(View.INVISIBLE);
				viewHolder.tv.setVisibility(View.INVISIBLE);
				viewHolder.tvContent.setText("");
				viewHolder.tvContent.setClickable(true);

				viewHolder.tvContent.setOnClickListener(new View.OnClickListener(){
						@Override
					public void onClick(View v) {
							// The large name is built on click from the small file name, keeping
							// its first three '_'-separated parts.
							String[] arr = path.split("_");
							largeimage = arr[0] +"_" + arr[1] + "_" +arr[2] + "_large.png";
							Log.v("chatactivity_textviewonclick+++++++++++", largeimage);
							// Sent images open Image while received ones open Image1; both get the
							// large file name in the 'image' extra.
							Intent intent = new Intent(ctx, Image.class);
							//通过intent传值
							intent.putExtra("image", largeimage);
							ctx.startActivity(intent);
							 }});
			break;
			}
		 
		 case 2:{
			
			String voicecontent = entity.getTextContent();
		    String[] arr2 = voicecontent.split("\\|");
			String time = arr2[arr2.length - 1];
			Log.v("取得的声音", time);
			viewHolder.tv.setText(time);
		    
			largeimage1 = entity.getVoiceFileName(); 
			
			viewHolder.tv.setVisibility(View.VISIBLE);
			// Sent voice rows use the voice_left icon, while received ones use voice_msg.
			viewHolder.image.setBackgroundResource(R.drawable.voice_left);
			viewHolder.tvContent.setCompoundDrawables(null, null, null, null);
			viewHolder.tvContent.setOnClickListener(null);
			viewHolder.tvContent.setText("");
			viewHolder.image.setVisibility(View.VISIBLE);
			
			 //点击播放声音
		     viewHolder.image.setClickable(true);
			 viewHolder.image.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v)  {
					String[] arr = voicecontent.split("/");
					String voicNamebendi = arr[arr.length - 1];
			      
					String[] arr2 = voicNamebendi.split("\\|");
			            
					voicNamebendi = arr2[arr2.length -2];
					//播放声音的路径
				    HttpConnService.getInstance().playvoice(voicNamebendi);
				    Log.v("chatactivity_点击了放声音的路径", voicNamebendi);
				      }
		      });
		   
			 break;}
		 
		 case 3:
		 {
						    	   	
			Bitmap bit5 = BitmapFactory.decodeResource(ctx.getResources(),R.drawable.moviedefault);
			String vedioContent = entity.getTextContent();
			String[] arr1 =vedioContent.split("/");
			// The video name is the sixth '/'-separated segment, not the last, so the content
			// needs at least five '/' or this throws. A leading '/' yields an empty first segment,
			// so '/a/b/c/d/v.mp4' gives 'v.mp4'.
			String vedioNamebendi = arr1[5];
			viewHolder.image.setVisibility(View.INVISIBLE);
			viewHolder.tv.setVisibility(View.INVISIBLE);
			Drawable drawable1 = new BitmapDrawable(bit5);
			drawable1.setBounds(0, 0, 100, 100);// 设置这个图片的显示大小,这里是100*100的
			viewHolder.tvContent.setCompoundDrawables(drawable1,null,null,null);
			viewHolder.tvContent.setText("");
			viewHolder.tvContent.setClickable(true);
				   
			viewHolder.tvContent.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Log.v("chatactivity-视频播放路径", vedioNamebendi);	
			        //调用第三方播放器播放视频	 
			        Intent it = new Intent(Intent.ACTION_VIEW);
			        Uri uri = Uri.parse("/mnt/sdcard/" + vedioNamebendi);
		        	Log.v("chatactivity-视频播放路径", "/mnt/sdcard/" + vedioNamebendi);
		        	it.setDataAndType(uri, "video/mp4");
			        // Unlike received videos, a missing file is not downloaded, and the click
			        // starts nothing.
			        if (checkFileExists("/mnt/sdcard/" + vedioNamebendi)){
			        	Log.v("视频存在", "++++++++++++++++++");
			            ctx.startActivity(it);
			        }					    
			    }

			    });
			    
			break;}
		  }
		}
		
		return convertView;
		}

	   /**
	    * Returns true for any existing path, including a directory.
	    */
	   public boolean checkFileExists(String filepath) {
		      
	   	    File file = new File(filepath); 
	   	    
	   	    return file.exists();
	   	    
	   	   }
	/**
	 * Fetches a received image in the background by the name in m_filename. The caller must set
	 * all five public fields before execute, because onPostExecute uses them on the UI thread.
	 */
	public class DownloadImgTask extends AsyncTask<String, Float, Bitmap> {

		public TextView m_tv_content;
		public ImageView m_image;
		public TextView m_tv;
		public String m_filename;
		public ChatMessage m_entity;


		@Override
		protected void onPostExecute(Bitmap bit) {
			Log.v("ChatAdapter_________downloadbit!!!!!!!!!!!!!!!!",""+bit);
			// A row reused for another message meanwhile keeps that message.
			if (bit != null && m_tv_content.getTag() == m_entity) {
				Drawable d = new BitmapDrawable(bit);
				Log.v("ChatAdapter_downloadbit!!!!!!!!!!!!!!!!",""+d);
				d.setBounds(0, 0, 100, 100);// 设置这个图片的显示大小,这里是100*100的

				m_tv_content.setCompoundDrawables(d, null, null, null);
				m_image.setVisibility(View.INVISIBLE);
				m_tv.setVisibility(View.INVISIBLE);
				m_tv_content.setText("");
				m_tv_content.setClickable(true);
				 // Same naming rule as in getView: keep the first three '_' parts and add
				 // '_large.png'.
				 String[] arr = m_filename.split("_");
				 final String largeimage = arr[0] +"_" + arr[1] + "_" +arr[2] + "_large.png";

	    		 m_tv_content.setOnClickListener(new View.OnClickListener(){
	    				@Override
	    			public void onClick(View v) {
	    					Log.v("chatactivity_textviewonclick点击大图片-接收方", largeimage);
	    					Intent intent = new Intent(ctx, Image1.class);
	    				    //通过intent传值
	    					intent.putExtra("image", largeimage);
	    				    //从A界面到B界面的过程 
	    					ctx.startActivity(intent);
	    				 }});

			}
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Intent intent = new Intent();
			intent.putExtra("filename", m_filename);
			// The file name reaches getImage through an Intent extra named 'filename'. The
			// returned bitmap, possibly null, is passed to onPostExecute.
			return HttpConnService.getInstance().getImage(intent);
		}
	}
		

	/**
	 * Cached child views of one row, stored as the row's tag so that recycled rows skip
	 * findViewById.
	 */
	public class ViewHolder {
		//发送信息的发送时间头像等
		public TextView tvSendTime;//发送时间
		public TextView tvContent;
		public TextView tvUserName;//被回复人的用户名
		public ImageView tvImageView;//被回复人的头像
		public ImageView image;
		public TextView tv;//设置文字
		
		/**
		 * Set when the row is inflated; it cannot change, because recycling keeps a row within its
		 * own view type.
		 */
		public Integer isComMsg = 0;
		
	}
}
