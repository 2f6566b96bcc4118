/*
 * Lets the user send a recorded video, a camera photo or a cropped gallery picture, then closes
 * itself. Each button starts an outside activity with startActivityForResult, and onActivityResult
 * routes the reply by request code. A video is copied to external storage. A camera photo is read
 * back from faceImage.jpg and scaled. A gallery pick first goes to a crop activity, whose result
 * comes back under RESULT_REQUEST_CODE. Each picture is saved as a large and a small PNG named
 * from the user id and the current millisecond time, and each saved file is handed to
 * HttpConnService as an UploadImage command before finish().
 */
package com.syvenia.ivm;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;

import com.syvenia.common.util.Constants;
import com.syvenia.db.ChatMessage;
import com.syvenia.db.Friend;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;

public class Jia extends Activity{
	 /* 拍照图片缩放比例 */
    private static final int SCALE = 5;
    /**
     * Request codes that route onActivityResult; the video recorder is started with the literal 0,
     * so these must stay distinct from 0 and from each other.
     */
    private static final int IMAGE_REQUEST_CODE = 10;
    private static final int CAMERA_REQUEST_CODE = 11;
    private static final int RESULT_REQUEST_CODE = 12;
	
	private Button captureImageButton,pickImageButton,recordVideoButton;
	private LinearLayout layout;
	/* 头像名称 */
    private static final String IMAGE_FILE_NAME = "faceImage.jpg";
    private String[] items = new String[] { "Slect from local", "Photo" };
	private Friend friend;
	/**
	 * Millisecond timestamp text that names the camera photo files; the cropped-picture path uses
	 * time instead.
	 */
	public String pictime;
	/**
	 * Receives the small and large image names of the latest picture; a fresh one is made in
	 * onCreate.
	 */
	public ChatMessage entity; 
	/**
	 * Full path and bare file name of the copied video; only the name goes to the upload command.
	 */
	private String vediopath;
	private String vedioname;
    /**
     * Cropped bitmap returned by the crop activity, and its quarter-side copy made by small().
     */
    public Bitmap photo; 
    public Bitmap photo1; 
    public String time;
    /**
     * The user id appears in every saved file name; it is read in onCreate and read again before
     * naming cropped pictures.
     */
    public String id;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.jia);
        entity = new ChatMessage();
        // This friend is attached to the video and small-image upload commands;
        // getSerializableExtra gives null when the caller set no such extra.
        friend = (Friend) getIntent().getSerializableExtra("friend");
        id = MyProfile.getInstance().user.getUserId();
		layout = (LinearLayout)findViewById(R.id.jia_layout);
		// The empty listener makes the layout clickable, so touches inside it are consumed; only
		// touches that no view handles reach onTouchEvent, which closes the screen.
		layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			}
		});
		
		/**
		 * 点击打开摄像机，录像机
		 */
		recordVideoButton = (Button) this.findViewById(R.id.jia1);
		recordVideoButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				try {
					// Request code 0 marks a video result; EXTRA_DURATION_LIMIT caps the recording
					// at 70 seconds.
					Intent mIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
					// 设置视频录制的分辨率。其中0为低分辨率,1为高分辨率
					mIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0.5);
					// 设置录像的最大长度
					mIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 70);
					// 转到录像Activity
					startActivityForResult(mIntent, 0);
				} catch (Exception ex) {
				}

			}
		});
		
		/**
		 * 点击打开照相机
		 */
		captureImageButton = (Button) this.findViewById(R.id.jia2);
		captureImageButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) { 
				try {
					/**
					 * 启动相机操作
					 */
					Intent intentFromCapture=new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
					// 判断存储卡是否可以用，可用进行存储
            if (Tools.hasSdcard()) { 
                // With storage present the camera writes its full-size image to faceImage.jpg,
                // which the CAMERA_REQUEST_CODE branch decodes; without it no output file is set,
                // and decoding then finds nothing unless an earlier faceImage.jpg is still there.
                intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,  
                		Uri.fromFile(new File(Environment  
                                .getExternalStorageDirectory(), IMAGE_FILE_NAME))); 
            } 
                     
            startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE); 
				} catch (Exception ex) {
				}
			}
		});
		/**
		 * 打开本地图库选择图片
		 */
		
		pickImageButton = (Button) this.findViewById(R.id.jia3);
        pickImageButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				try {
				    Intent intentFromGallery = new Intent();  
                    intentFromGallery.setType("image/*"); // 设置文件类型  
                    intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);  
                    startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE); 
				} catch (Exception ex) {
				}
			}
		});
	}
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
					//拿到了Intent视频，将其准换成二进制流
	         if (resultCode == RESULT_OK &&requestCode == 0) {//视频 
	        	 try {
 	                    //获取当前时间的时间戳
	 					Date currDate = new Date(System.currentTimeMillis());  //自动加载当前系统时间为初始值 
	 					// The video name joins id and this value, e.g. user 42 at time 123456
	 					// gives 42_123456.mp4.
	 					final long timeAsLong = currDate.getTime(); //获取Date()的时间 
	 					time = String.valueOf(timeAsLong);
 	                  
	                    // 将录制的视频复制到存储卡  
	                    AssetFileDescriptor videoAsset = getContentResolver().openAssetFileDescriptor(data.getData(), "r");  
	                    // The Uri in data is opened read-only through the content resolver, so the
	                    // recording can be copied from wherever the recorder stored it.
	                    FileInputStream fis = videoAsset.createInputStream();  
	                    //id+上传文件的时间，保证视频名的唯一性
	                    File tmpFile = new File(Environment.getExternalStorageDirectory(), id+"_"+time+".mp4");  
	                    FileOutputStream fos = new FileOutputStream(tmpFile);  
	                    vediopath=tmpFile.toString();
	                    vedioname=tmpFile.getName();
	                    byte[] buf = new byte[1024];  
	                    int len;  
	                    // Copies in 1024-byte chunks until read returns -1 at the end of the
	                    // stream.
	                    while ((len = fis.read(buf)) > 0) {  
	                        fos.write(buf, 0, len);  
	                    }  
	                    fis.close();  
	                    fos.close();  
	                  //上传视频
						Intent itent = new Intent();
						// Only the bare file name is sent, not the path; the friend is attached as
						// well.
						itent.putExtra("filename",vedioname);
		                itent.putExtra("friend", friend);
						HttpConnService.getInstance().startCommand(Constants.UploadImage,itent);
	                	Log.v("voice上传视频成功","xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
	                    // finish() runs only after the copy and the upload request; an IOException
	                    // skips it and leaves the screen open.
	                    finish();
	            } catch (IOException ex) {  
	            }  
			} 
				//对返回三种结果进行判断   RESULT_CANCELED =0；RESULT_OK=-1;RESULT_FIRST_USER=1 
	            else if (resultCode != RESULT_CANCELED && requestCode == CAMERA_REQUEST_CODE) {// 拍照结束后，执行此处  
	            	Log.v("执行这里没有图片点击三","xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
	            	//要上传拍照的照片
	            	/**
	            	 * 获得大图片进行转换成小的图片
	            	 */
	            	Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()+ "/faceImage.jpg");
	            	// If no photo was written, decoding gives null and the screen stays open
	            	// without uploading.
	            	if (bitmap == null) {
	            		return;
	            	}
	            	// The target is one fifth of each side, e.g. a 2000x1500 photo asks zoomBitmap
	            	// for 400x300; integer division drops remainders.
	            	int width = (bitmap.getWidth() / SCALE);
	            	int height = (bitmap.getHeight() / SCALE);
	        		Bitmap newBitmap = HttpConnService.getInstance().zoomBitmap(bitmap,width , height);
	        		// The full-size bitmap is recycled right after zoomBitmap returns, so it must
	        		// not be read afterwards.
	        		bitmap.recycle();
	        		 try {
	        			    Date currDate = new Date(System.currentTimeMillis());  //自动加载当前系统时间为初始值 
		 					final long timeAsLong = currDate.getTime(); //获取Date()的时间 
		 					pictime = String.valueOf(timeAsLong);
		 					//name是指存放在sdcard上的名字
		 					String id=MyProfile.getInstance().user.getUserId();
		 					// Names are stored in entity without an extension, while the upload
		 					// commands below use the same names plus .png.
		 					String name="mediamsg_"+id+"_"+pictime+"_large";
		 					String name1="mediamsg_"+id+"_"+pictime+"_small";
		 					
		 					Bitmap newBitmap_small=HttpConnService.getInstance().small(newBitmap);
		 					
		 					entity.setSmallImage(name1);
		 					entity.setLargeImage(name);
		 					HttpConnService.getInstance().saveMyBitmap(name, newBitmap);
		 					
		 				//然后将这张生成的图片上传，存放在sdcard上为mediamsg_id_时间_large
		 					Intent intentpic=new Intent();
		 					// This command carries only the file name; the friend is attached only
		 					// to the small image's command.
		 					intentpic.putExtra("filename","mediamsg_"+id+"_"+pictime+"_large.png");
		 					HttpConnService.getInstance().startCommand(Constants.UploadImage,intentpic);
		                	Log.v("上传大图片开始","mediamsg_"+id+"_"+pictime+"_large.png");
		 					
		 					//存放本地小图片
		 					HttpConnService.getInstance().saveMyBitmap(name1,newBitmap_small);
		 					Log.v("大小图片是不是在本地保存了","mediamsg_"+id+"_"+pictime+"_small.png");
		 					Intent itentpics = new Intent();
		 					itentpics.putExtra("filename", "mediamsg_"+id+"_"+pictime+"_small.png");
		 					itentpics.putExtra("friend", friend);
							HttpConnService.getInstance().startCommand(Constants.UploadImage,itentpics);
		                	Log.v("上传小图片开始","mediamsg_"+id+"_"+pictime+"_large.png");
		 					finish();
	 					} catch (IOException e) {
	 						e.printStackTrace();
	 					}
	        		 
	            } //点击第二项，进行打开本地图片
	            else if (resultCode != RESULT_CANCELED && requestCode == IMAGE_REQUEST_CODE) {//获得本地照片
	            	// A gallery pick is not saved directly; it goes to the crop activity, and the
	            	// cropped bitmap comes back under RESULT_REQUEST_CODE.
	            	Uri uri = data.getData();
					startPhotoZoom(uri);
	            } else if (resultCode != RESULT_CANCELED && requestCode == RESULT_REQUEST_CODE) {//裁剪结束后，执行此处
	            	 // The crop result is handled only when an Intent came back; the screen then
	            	 // closes after saving and uploading.
	            	 if (data != null) {  
	                     getImageToView(data); 
	                     finish();     
	                 }
	              }
	}
	
	    public boolean onTouchEvent(MotionEvent event)
		{
			// Called only for touches no view consumed, such as those outside the clickable
			// layout; any such touch closes the screen and is reported as handled.
			finish();
			return true;
		}

	    public void jia4(View v)
		{
			// Takes a View, as a layout click handler does, and closes the screen without sending
			// anything.
			finish();
		}
	    
	    public void startPhotoZoom(Uri uri) {  
	        // Asks the crop activity for a square crop, with aspect ratio 1:1 and output 400x400.
	        Intent intent = new Intent("com.android.camera.action.CROP");  
	        intent.setDataAndType(uri, "image/*");  
	        // 设置裁剪  
	        intent.putExtra("crop", "true");  
	        // aspectX aspectY 是宽高的比例
	        intent.putExtra("aspectX", 1);  
	        intent.putExtra("aspectY", 1);  
	        // outputX outputY 是裁剪图片宽高  
	        intent.putExtra("outputX", 400);  
	        intent.putExtra("outputY", 400);  
	        // return-data puts the cropped bitmap itself in the result extras under data, which
	        // getImageToView reads.
	        intent.putExtra("return-data", true);  
	        startActivityForResult(intent, RESULT_REQUEST_CODE);  
	       
	    }
	    
	    /** 
	     * 保存裁剪之后的图片数据 
	     * @param  picdata  
	     */  
	    private void getImageToView(Intent picdata) {  
	        // Without extras nothing is saved or uploaded, though onActivityResult still finishes.
	        Bundle extras = picdata.getExtras();  
				if (extras != null) {  
		            photo = extras.getParcelable("data");  
		            // photo must not be null here, because small() reads its size; a 400x400 crop
		            // gives a 100x100 small copy.
		            photo1=small(photo);
		            try { 
	                	//这里是压缩的图片保存
	                	Date currDate = new Date(System.currentTimeMillis());  //自动加载当前系统时间为初始值 
	 					final long timeAsLong = currDate.getTime(); //获取Date()的时间 
	 					// One timestamp names both files, so the large and small names differ only
	 					// in the _large or _small suffix.
	 					time = String.valueOf(timeAsLong);
	 					id=MyProfile.getInstance().user.getUserId();
	 					String bitName = "mediamsg_"+id+"_"+time+"_large";//保存在服务器上的名字 
	 					String bitName1 = "mediamsg_"+id+"_"+time+"_small";
	 					
	 					entity.setSmallImage(bitName1);
	 					entity.setLargeImage(bitName);
	 					
	                	// Saved as /sdcard/ plus bitName plus .png, the same name given to the
	                	// upload command below.
	                	saveMyBitmap(bitName, photo);
	                	
	                	//然后将这张生成的图片上传，存放在sdcard上为mediamsg_id_时间_large
	                	Intent intent1 = new Intent();
	                	intent1.putExtra("filename","mediamsg_"+id+"_"+time+"_large.png");
	                	HttpConnService.getInstance().startCommand(Constants.UploadImage,intent1);
	                	Log.v("上传大图片开始","xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
	                	
	                	saveMyBitmap(bitName1,photo1);
	                	Log.v("大小图片是不是在本地保存了","xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
	                	 } catch (IOException e) {  
	                     e.printStackTrace();  
	                 }  
	                 // This upload sits outside the try, so it is requested even if saving either
	                 // file threw.
	                 Intent itent = new Intent();
	                 itent.putExtra("filename", "mediamsg_"+id+"_"+time+"_small.png");
	                 itent.putExtra("friend", friend);
	                 HttpConnService.getInstance().startCommand(Constants.UploadImage,itent);
	                 Log.v("上传小图片开始","xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
	             }  
	    }  
	    
	    public void saveMyBitmap(String bitName , Bitmap mBitmap) throws IOException{  
	        // The fixed /sdcard/ prefix and .png suffix build the name the upload commands use,
	        // e.g. mediamsg_42_123_small becomes /sdcard/mediamsg_42_123_small.png; createNewFile
	        // leaves an existing file alone, and the stream then overwrites it.
	        File f = new File("/sdcard/"+bitName + ".png");  
	        f.createNewFile();  
	        FileOutputStream fOut = null;  
	        try {  
	            //创建文件
	        	fOut = new FileOutputStream(f);  
	        } catch (FileNotFoundException e) {  
	            e.printStackTrace();  
	        }  
	        // PNG is lossless, so the quality value 100 does not change the output.
	        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);  
	        try {  
	            fOut.flush();  
	        } catch (IOException e) {  
	            e.printStackTrace();  
	        }  
	        try {  
	            fOut.close();  
	        } catch (IOException e) {  
	            e.printStackTrace();  
	        }                 
		}
	    /********
	     * 将图片缩小为原来的四分之一
	     */
	    private static Bitmap small(Bitmap bitmap) {     
	        Matrix matrix = new Matrix();     
	        // Scales each side by 0.25, so the area shrinks to one sixteenth, e.g. 400x400 becomes
	        // 100x100; the filter flag smooths the result.
	        matrix.postScale(0.25f,0.25f); //长和宽放大缩小的比例      
	        Bitmap resizeBmp = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),     
	                bitmap.getHeight(),matrix,true);     
	        return resizeBmp;     
	    }
}
