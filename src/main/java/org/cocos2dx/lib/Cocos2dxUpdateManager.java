/*
 * Fetches an update notice from a server, shows a mandatory or optional update dialog, and on
 * acceptance downloads an APK to external storage and opens it with the package installer.
 * checkUpdateInfo or showNormalUpdate leads to showNoticeDialog, then to showDownloadDialog and
 * downloadApk, which starts a worker thread plus a polling timer. The worker reports through
 * mHandler using the shared fields progress and checktype, and mHandler calls installApk when the
 * stream ends. Declining a mandatory update, or cancelling the no-SD-card or download dialog, ends
 * the process.
 */
package org.cocos2dx.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.symevex.everydayball.uc.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class Cocos2dxUpdateManager{

	/* 下载中 */
	private static final int DOWN_UPDATE = 1;
	/* 下载结束 */
	private static final int DOWN_OVER = 2;
	/* 下载失败 */
	private static final int DOWN_FAIL = 3;
	private static final String savePath = "/sdcard/GloryOfBasketBall";
	private static final String saveFileName = savePath + "/GloryBasketBall.apk";
	private static final String platform_type = "0";

	/* 更新的文字内容 */
	private String m_TrueUpdateText = "好朋友，大家热切期盼的新版本上线了，更新后才能登陆哦！";
	private String m_FalseUpdateText =  "好朋友，新功能上线了，快去体验前所未有的刺激！~";
	/* 远程下载URL */
	private String apkUrl = "http://updates.example/downApkTT.aspx";
	private String askDownTextUrl = "http://updates.example/LanQiuUpdateTT.aspx";

	private ProgressBar mProgress;
	private Dialog m_Dialog_Notice;
	private Dialog m_Dialog_NoSDCard;
	private Dialog m_Dialog_Download;
	private Context mContext;
	private Thread downLoadThread;

	/* 是否取消更新 */
	private boolean interceptFlag = false;

	/**
	 * 0 until the worker decides, 1 when the save directory could not be created, and 2 once
	 * writing starts; the timer task reads it.
	 */
	private int checktype = 0;
	private int progress;

	private Timer timer;

	private TimerTask task;

	public Cocos2dxUpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * GetUpdateInfo performs its HTTP request on the calling thread before the dialog appears, and
	 * an empty reply keeps the built-in text.
	 */
	public void checkUpdateInfo() {
		String szBuf = "";
		try
		{
			szBuf = new String(GetUpdateInfo(true).getBytes(),"utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		if (!szBuf.equals(""))
		{
			m_TrueUpdateText = szBuf;
		}
		showNoticeDialog(true);
	}

	public void showNormalUpdate() {
	    String szBuf = "";
	    try
		{
			szBuf = new String(GetUpdateInfo(false).getBytes(),"utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	    if (!szBuf.equals(""))
		{
			m_FalseUpdateText = szBuf;
		}
	    showNoticeDialog(false);
	}

	/**
	 * The dialog is kept in m_Dialog_Notice so that a failed download can show it again. For a
	 * mandatory update the back key exits the process just like the quit button.
	 */
	private void showNoticeDialog(Boolean bMust) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("游戏版本更新");
		if (bMust)
			builder.setMessage(m_TrueUpdateText);
		else
			builder.setMessage(m_FalseUpdateText);
		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		if (bMust)
		{
			builder.setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					System.exit(0);
				}
			});
		}
		else
		{
			builder.setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		m_Dialog_Notice = builder.create();
		m_Dialog_Notice.setCanceledOnTouchOutside(false);
		m_Dialog_Notice.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				if (bMust) {
					dialog.dismiss();
					System.exit(0);
				}else {
					dialog.dismiss();
				}
			}});
		m_Dialog_Notice.show();
	}

	private void showNoSDCardDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("没有安装SD卡");
		builder.setMessage("请您安装SD卡后，再次更新。或访问http://updates.example手动下载安装包。");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				System.exit(0);
			}
		});
		m_Dialog_NoSDCard = builder.create();
		m_Dialog_NoSDCard.setCanceledOnTouchOutside(false);
		m_Dialog_NoSDCard.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				System.exit(0);
			}
		});
		m_Dialog_NoSDCard.show();
	}

	private String GetUpdateInfo(Boolean bMust)  
	{  
		URL url = null;   
		// Starts at 255 chars and doubles when full, from 255 to 510 to 1020, so replies of any
		// length fit; nIndex trims the unused tail.
		char[] TempChar = new char[255];
		int nIndex = 0;
		try  
		{  
			if (bMust)
				url = new URL(askDownTextUrl + "?id=1");
			else
				url = new URL(askDownTextUrl + "?id=2");
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();   
			httpConn.setRequestProperty("contentType", "utf-8");   
			httpConn.setRequestMethod("GET");   
			httpConn.setFollowRedirects(true);   
			InputStream min = httpConn.getInputStream();  
			BufferedReader in = new BufferedReader(new InputStreamReader(min,"utf-8"));  
			int chByte =  in.read();
			while(chByte != -1)
			{
				if (nIndex == TempChar.length) TempChar = Arrays.copyOf(TempChar, nIndex * 2);
				TempChar[nIndex++] = (char)chByte;
				chByte =  in.read();
			}
			in.close();
		}  
		catch (MalformedURLException e)  
		{  
			e.printStackTrace();  
			// Any URL or I/O failure yields an empty string, which callers treat as no server
			// text.
			return "";
		}  
		catch (IOException e)  
		{  
			e.printStackTrace();  
			return "";
		}
		return String.valueOf(TempChar).substring(0, nIndex); //转换成字符串
	}

	private void showDownloadDialog() {
		// Without mounted external storage the no-SD dialog appears instead, and dismissing it
		// exits.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			showNoSDCardDialog();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("游戏更新中,请稍后.");
			final LayoutInflater inflater = LayoutInflater.from(mContext);
			// mProgress must be assigned before downloadApk, since mHandler updates it on every
			// chunk.
			View v = inflater.inflate(R.layout.progress, null);
			mProgress = v.findViewById(R.id.progress);
			builder.setView(v);
			m_Dialog_Download = builder.create();
			m_Dialog_Download.setCanceledOnTouchOutside(false);
			m_Dialog_Download.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					System.exit(0);
				}
			});
			m_Dialog_Download.show();
			downloadApk();
		}
	}

	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				StringBuilder sb = new StringBuilder();
				// The r parameter carries nanoTime so that each request URL differs.
				sb.append(apkUrl).append("?id=").append(platform_type).append("&r=").append(System.nanoTime());
				URL url = new URL(sb.toString());
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				is = conn.getInputStream();
				File file = new File(savePath);
				if (!file.exists())
				{
					// mkdir creates only the last path component. On failure the worker sends no
					// handler message, and the timer task reports it through checktype 1.
					if (!file.mkdir())
					{
						checktype = 1;
						is.close();
						return;
					}
				}
				checktype = 2;
				fos = new FileOutputStream(saveFileName);
				int count = 0;
				byte buf[] = new byte[1024];
				// Ends at end of stream, sending DOWN_OVER, or when interceptFlag is set, which
				// sends nothing.
				do {
					int numread = is.read(buf);
					if (numread <= 0) {
						// 下载完成
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					count += numread;
					// A percentage of getContentLength; for example, 256000 of 512000 bytes gives
					// 50. The message is sent before the chunk is written.
					progress = (int) (((float) count / length) * 100);
					// 更新进度
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					fos.write(buf, 0, numread);
				} while (!interceptFlag);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(DOWN_FAIL);
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(DOWN_FAIL);
			} finally {
				try {
					if (fos != null) fos.close();
					if (is != null) is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Created with the no-argument Handler constructor while the manager is built, so its messages
	 * run on that thread's looper, which is how the worker's progress and completion reach the
	 * dialogs.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				mProgress.setProgress(progress);
				break;
			case DOWN_OVER:
				installApk();
				break;
			case DOWN_FAIL:
				// Stops polling, closes the download dialog and re-shows the notice so the user
				// can retry or quit.
				timer.cancel();
				m_Dialog_Download.dismiss();
				m_Dialog_Notice.show();
				break;
			default:
				break;
			}
		};
	};

	private void downloadApk() {
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();

		task = new TimerTask()
		{
			// Built when downloadApk constructs the task, so handleMessage runs on the caller's
			// looper rather than on the Timer thread.
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if(checktype == 1)
					{
						m_Dialog_Download.hide();
						showNoSDCardDialog();
						timer.cancel();
					}
					else if(checktype == 2)
					{
						timer.cancel();
					}
					super.handleMessage(msg);
				}
			};

			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		timer = new Timer();
		// First poll after two seconds, then every two seconds until checktype is 1 or 2.
		timer.schedule(task, 1000 * 2, 1000 * 2);
	}

	private void installApk() {
		File apkfile = new File(saveFileName);
		// If the file is missing this returns silently; otherwise a file URI with the APK MIME
		// type is opened.
		if (!apkfile.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),"application/vnd.android.package-archive");
		mContext.startActivity(i);
	}
}
