/*
 * Shows one image full screen with pinch zoom, choosing the source from the intent action: a head
 * icon, a chat image or a student icon. For chat images it shows the local full-size copy if one
 * exists. Otherwise it shows the small copy and, on Wi-Fi or 4G, downloads the full-size file in
 * the background. mHandler gets the completion message, swaps in the big image and rewrites the
 * small copy from it. A tap or Back goes through closeActivity, which reports the image ID to the
 * caller only if that swap set isBigPic.
 */
package com.branolor.woxiao.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;

import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.module.MyHttpHandler;
import com.branolor.woxiao.util.DateUtils;
import com.branolor.woxiao.util.DialogUitls;
import com.branolor.woxiao.util.LogUtil;
import com.branolor.woxiao.util.NetworkUtil;
import com.branolor.woxiao.util.ToolUtils;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ZoomImageActivity extends Activity 
{
	public static final String ZOOMINAGE_TYPE_HEAD = "HEAD";
	public static final String ZOOMINAGE_TYPE_CHATIMG = "CHATIMG";
	public static final String ZOOMINAGE_TYPE_STUDICON = "STUDICON";
	private PhotoView imageView;
	private int targetType;
	private int targetID;
	private String path = "";
	private String filename = "";

	/**
	 * Set only by mHandler once a downloaded full-size chat image decodes; closeActivity reads it
	 * to decide whether to return a result.
	 */
	private boolean isBigPic = false;
	
	private MyApp myApp;
	private MyHttpHandler httpHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zoomimage);
		myApp = MyApp.getInstance();
		httpHandler = new MyHttpHandler(myApp.getApplicationContext());
		imageView = (PhotoView) findViewById(R.id.id_zoomimage);
		// A single tap closes the viewer the same way Back does, so a pending result is still set.
		imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
			@Override
			public void onPhotoTap(View view, float x, float y) 
			{
				closeActivity();
			}
		});
		
		// A long press offers one save item. Saving copies the view's rendered drawing cache, not
		// the source file, so the gallery gets what is on screen at the view's size.
		imageView.setOnLongClickListener(new View.OnLongClickListener() 
		{
			@Override
			public boolean onLongClick(View v) 
			{

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(ZoomImageActivity.this);  
				final String[] items = {"保存"};  
				alertDialog.setItems(items,new DialogInterface.OnClickListener()
				{  
				    public void onClick(DialogInterface dialog, int which) 
				    { 
				    	if(items[which].trim().equals("保存"))
				    	{
						    ContentResolver cr = myApp.getContentResolver();
						    imageView.setDrawingCacheEnabled(true);
				    	    // insertImage returns the new content URI as a string, or null if the
				    	    // insert fails, and the toast shows that value either way.
				    	    String url = MediaStore.Images.Media.insertImage(cr, imageView.getDrawingCache(), DateUtils.getCurrentDateTime("yyyyMMddHHdmmss")+".jpg", "");
				    	    DialogUitls.showToast(myApp.getApplicationContext(), "已保存到图库:" + url);
				    	    
				    	    // The external storage root is then rescanned so the gallery picks up
				    	    // the image: through MediaScannerConnection on API 19 and later, and
				    	    // through an ACTION_MEDIA_MOUNTED broadcast on older releases.
				    	    if(Build.VERSION.SDK_INT >= 19) 
				    	    {
				    	    	String[] paths = new String[]{Environment.getExternalStorageDirectory().toString()};  
				    	    	  //立即刷新系统相册  
				    	    	  MediaScannerConnection.scanFile(ZoomImageActivity.this, paths, null, null);  
				    	    }
				    	    else 
				    	    {
				    	    	sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"+Environment.getExternalStorageDirectory())));
				    	    }  
				    	}
				    }  
				});  
				alertDialog.show(); 
				
				return false;
			}
		});
		
		Intent intent = getIntent();
		if(intent.getAction().equals(ZOOMINAGE_TYPE_HEAD))
		{
			targetType = intent.getIntExtra("targetType", 0);
			targetID =intent.getIntExtra("targetID", 0);
			imageView.setImageURI(ToolUtils.getIconToUri(getApplicationContext(), myApp.getMySharedPreference().getAppIconPath(), targetType, targetID));
		}
		else if(intent.getAction().equals(ZOOMINAGE_TYPE_CHATIMG))
		{
			targetType = intent.getIntExtra("targetType", 0);
			targetID =intent.getIntExtra("targetID", 0);
			// Chat images sit under <SD card path>/<user ID>/ChatImg/ followed by targetType and
			// targetID joined as text, so type 1 with ID 23 gives .../ChatImg/123. path and
			// filename are kept in fields because mHandler rebuilds the big file's path from them.
			path = myApp.getMySharedPreference().getAppSDCardPath().trim()+"/"+myApp.getMySharedPreference().getUserID()+"/ChatImg/"+targetType+targetID;
			filename = intent.getStringExtra("ImageID");
			// <ImageID>_big.jpg is the full-size copy; when it is absent, the plain <ImageID>.jpg
			// is shown first.
			if(ToolUtils.existFile(path, filename + "_big.jpg"))
				imageView.setImageURI(ToolUtils.getImageToUri(getApplicationContext(), path, filename + "_big.jpg"));
			else
			{
				imageView.setImageURI(ToolUtils.getImageToUri(getApplicationContext(), path, filename + ".jpg"));
				// The full-size copy is fetched only on Wi-Fi or 4G, and on any other network the
				// small image stays. The file is written as <ImageID>_big.jpg in the same folder,
				// and the trailing 2 is the message code mHandler handles.
				if(NetworkUtil.getNetWorkType(myApp.getApplicationContext()) == NetworkUtil.NETWORKTYPE_WIFI || NetworkUtil.getNetWorkType(myApp.getApplicationContext()) == NetworkUtil.NETWORKTYPE_4G)
				{
					String url = MyHttpHandler.getImageUrl(MyHttpHandler.HTTP_IMAGE_CHATIMAGE, myApp.getMySharedPreference().getSessionKey());
					url+="&Size=0&ImageID="+filename;
					LogUtil.e("ZoomImageActivity",url);
					//设置缩小图片ID为大图
					this.httpHandler.downloadFile(url, path, filename + "_big.jpg", mHandler, 2);
				}
			}
		}
		else if(intent.getAction().equals(ZOOMINAGE_TYPE_STUDICON))
		{
			targetType = intent.getIntExtra("targetType", 0);
			targetID =intent.getIntExtra("targetID", 0);
			imageView.setImageBitmap(ToolUtils.getStudIconToBitmap(getApplicationContext(), myApp.getMySharedPreference().getAppStudIconPath().trim(), "stud_icon_" + targetID + ".jpg"));
		}
	}
	
	@Override
	public void onBackPressed()
	{
	    closeActivity();
	}
		
	/**
	 * If a full-size image was downloaded in this session, sets result code 514 (2+512) with the
	 * ImageID extra before finishing. Otherwise it finishes with no result set.
	 */
	private void closeActivity()
	{
		if(this.isBigPic)
		{
			Intent intent = new Intent();  
			intent.putExtra("ImageID", this.filename);  
			setResult(2+512, intent); 
		}
		finish(); 
	}
	
    /**
     * Created on the main thread, so its messages run there and may touch imageView directly.
     */
    Handler mHandler = new Handler() 
    {
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			LogUtil.e("ZoomImageAcitivity", "mHandler what is "+msg.what);
			switch(msg.what)
			{	
			case 2://大图
				// Code 2 matches the one given to downloadFile. The file is decoded first to check
				// it is a readable image; if it is not, an expired-image toast appears and
				// isBigPic stays false.
				Bitmap bitmap = BitmapFactory.decodeFile(path+"/"+filename+"_big.jpg");
				if(bitmap != null)
				{
					isBigPic = true;
					imageView.setImageURI(ToolUtils.getImageToUri(myApp.getApplicationContext(), path, filename + "_big.jpg"));
					// The view reloads the big file from its URI. The decoded bitmap is cropped
					// and saved over <ImageID>.jpg, so the small copy is rebuilt from the full
					// image, and is then recycled because the view does not hold it.
					ToolUtils.SaveImage(ToolUtils.cropChatImageToBitmap(myApp.getApplicationContext(), bitmap), path, filename + ".jpg");
					bitmap.recycle();
				}
				else
				{
					DialogUitls.showToast(ZoomImageActivity.this, "图片已过期...");
				}
				
				break;
			case 9999://下载图片失败
				DialogUitls.showToast(ZoomImageActivity.this, "加载失败...");
				break;
			default:
				break;
			}
		}
    };

    
}
