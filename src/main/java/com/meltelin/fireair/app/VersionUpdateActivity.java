/*
 * Shows an update prompt for an APK URL passed in the launching intent. It downloads the APK on a
 * worker thread to a fixed file on external storage and hands it to the package installer.
 * onCreate reads the "path" and "version" extras and finishes at once if path is empty. Pressing
 * "now" starts apkDownloader and swaps the buttons for a progress bar. The worker and UI thread
 * share totalSize, currentProgress and the volatile isCancel flag. Completion, failure and cancel
 * all end in finish().
 */
package com.meltelin.fireair.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltelin.fireair.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class VersionUpdateActivity extends Activity implements View.OnClickListener{
    public static final String INTENT_PARAM_PATH = "path";
    public static final String INTENT_PARAM_VERSION = "version";
    /**
     * Every download goes to saveDirectory/fileName, replacing any earlier file there.
     */
    private final String saveDirectory = Environment.getExternalStorageDirectory() + "/FireairReceiver";
    private final String fileName = "FireairReceiver.apk";
    /**
     * Handler message codes: 0x1000 launches the installer, 0x1001 closes the screen, and 0x1002
     * refreshes the progress bar.
     */
    private final int HANDLER_DOWNLOAD_APk = 0x1000;
    private final int HANDLER_DOWNLOAD_FINISH = 0x1001;
    private final int HANDLER_DOWNLOAD_UPDATE_PROGRESS = 0x1002;
    
    ProgressBar mUpdateProgress;
    Button mCancelUpdateBttn;
    Thread downloadThread;
    /**
     * Volatile because onClick and onDestroy set it on the UI thread while the download loop reads
     * it on the worker.
     */
    private volatile boolean isCancel = false;
    private String path;
    /**
     * Written by the worker from Content-Length and read by updateProgress. The value 0 makes
     * updateProgress show 0 and stop rescheduling.
     */
    int totalSize;
    int currentProgress;
    View mUpdateBttnGroup;
    TextView mVersionUpdateTv;
    
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HANDLER_DOWNLOAD_APk:
                // The installer is launched only when the file exists; otherwise the message is
                // ignored and the activity stays open.
                File apkfile = new File(getApkPath());
                if (apkfile.exists()) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                            "application/vnd.android.package-archive");
                    startActivity(i);
                    finish();
                }
                break;
            case HANDLER_DOWNLOAD_FINISH:
                finish();
                break;
            case HANDLER_DOWNLOAD_UPDATE_PROGRESS:
                updateProgress();
                break;

            default:
                break;
            }
        }
    };

    Runnable apkDownloader = new Runnable() {

        @Override
        public void run() {
            File filePath = new File(saveDirectory);
            if (!filePath.exists()) {
                // mkdir creates only the last directory level, and its result is not checked.
                filePath.mkdir();
            }
            // The flag is reset so that a download started after an earlier cancel is not stopped
            // at once.
            isCancel = false;
            URL url;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                url = new URL(path);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                totalSize = conn.getContentLength();
                is = conn.getInputStream();
                byte[] buff = new byte[4096];
                if (is == null) {
                    return;
                }
                fos = new FileOutputStream(getApkPath());
                int length = 0;
                currentProgress = 0;
                // This first call starts the refresh cycle; later refreshes come from the
                // HANDLER_DOWNLOAD_UPDATE_PROGRESS message that updateProgress reposts.
                updateProgress();
                while ((length = is.read(buff)) != -1) {
                    // Cancel is checked after each read, so at most one more 4096-byte block is
                    // read before the loop stops. The partial file is left on disk.
                    if (isCancel) {
                        break;
                    }
                    fos.write(buff, 0, length);
                    currentProgress += length;
                }
                conn.disconnect();
                fos.flush();
                // After a cancel no message is sent, because the cancel button and onDestroy
                // already end the activity.
                if (!isCancel) {
                    mHandler.sendEmptyMessage(HANDLER_DOWNLOAD_APk);
                }
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
                // A malformed URL and an I/O error during connect, read or write both just close
                // the screen.
                mHandler.sendEmptyMessage(HANDLER_DOWNLOAD_FINISH);
            } catch (IOException e2) {
                e2.printStackTrace();
                mHandler.sendEmptyMessage(HANDLER_DOWNLOAD_FINISH);
            }finally{
            	if (is != null){
            		try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
            	}
            	if (fos != null){
            		try {
            			fos.close();
            		} catch (IOException e) {
						e.printStackTrace();
					}
            	}
            }
            
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        
        setContentView(R.layout.version_update);
        findViewById(R.id.version_update_later_bttn).setOnClickListener(this);
        findViewById(R.id.version_update_now_bttn).setOnClickListener(this);
        mUpdateBttnGroup = findViewById(R.id.version_update_bttn_group);
        mCancelUpdateBttn = (Button)findViewById(R.id.version_update_cancel_bttn);
        mCancelUpdateBttn.setOnClickListener(this);
        mUpdateProgress = (ProgressBar)findViewById(R.id.version_update_progress);
        
        Intent i = getIntent();
        path = i.getStringExtra(INTENT_PARAM_PATH);
        String version = i.getStringExtra(INTENT_PARAM_VERSION);
        // A missing or empty path finishes the activity immediately. mVersionUpdateTv is then
        // never assigned.
        if (TextUtils.isEmpty(path)){
        	finish();
        }else{
        	mVersionUpdateTv = (TextView)findViewById(R.id.version_udpate_message);
            mVersionUpdateTv.setText(getString(R.string.version_update_message) + version);
            mUpdateBttnGroup.setVisibility(View.VISIBLE);
            mCancelUpdateBttn.setVisibility(View.GONE);
            mVersionUpdateTv.setVisibility(View.VISIBLE);
            mUpdateProgress.setVisibility(View.GONE);
        }
        
        
    }
    
    @Override
    protected void onDestroy() {
        if (downloadThread != null){
            if(downloadThread.isAlive()){
                // This stops the worker and drops any queued install message, so the installer is
                // not launched after the activity is destroyed.
                isCancel = true;
                mHandler.removeMessages(HANDLER_DOWNLOAD_APk);
            }
        }
        super.onDestroy();
    }
    

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.version_update_cancel_bttn) {     /*取消下载*/
            // Cancel acts only while the download thread is alive; once it has ended, the button
            // does nothing.
            if (downloadThread != null){
                if(downloadThread.isAlive()){
                    isCancel = true;
                    mHandler.removeMessages(HANDLER_DOWNLOAD_APk);
                    finish();
                }
            }
        } else if (id == R.id.version_update_later_bttn) {      /*稍后再更新*/
            finish();
        } else if (id == R.id.version_update_now_bttn) {      /*现在更新*/
            // A new thread starts on each press. The button group is hidden right after, so it
            // cannot be pressed again from this screen.
            downloadThread = new Thread(apkDownloader);
            downloadThread.start();
            
            mUpdateBttnGroup.setVisibility(View.GONE);
            mCancelUpdateBttn.setVisibility(View.VISIBLE);
            mVersionUpdateTv.setVisibility(View.INVISIBLE);
            mUpdateProgress.setVisibility(View.VISIBLE);
        }
        
    }

    public String getApkPath() {
        return saveDirectory + "/" + fileName;
    }
    
    private void updateProgress(){
    	// A total of 0 shows an empty bar and posts no further refresh, so the bar stays at 0 for
    	// the rest of the download.
    	if (totalSize == 0){
    		mUpdateProgress.setProgress(0);
    	}else{
    		Log.i("update_apk_activity", "progress = " + currentProgress + ";  total=" + totalSize);
    		// long arithmetic so downloads over ~21 MB do not overflow
    		mUpdateProgress.setProgress((int) ((long) currentProgress * 100 / totalSize));
    		// The refresh reposts itself every 300 ms while the worker is alive. For example,
    		// 5242880 of 10485760 bytes gives 50.
    		if (downloadThread != null){
                if(downloadThread.isAlive()){
                	mHandler.sendEmptyMessageDelayed(HANDLER_DOWNLOAD_UPDATE_PROGRESS,300);
                }
            }
    	}
    }
}
