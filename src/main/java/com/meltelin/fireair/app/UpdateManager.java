/*
 * Checks a remote XML manifest for a newer build of a fixed package and reports the result to a
 * MoreFragment handler. The constructor reads the installed versionCode through PackageManager.
 * run, which is meant for a worker thread, downloads and parses the manifest into the newVersion
 * fields. It then posts this instance to the handler, with the message code chosen by fromStartUp.
 * The receiver reads isUpdate, getNewVersionName and getNewApkURL from the posted object, so those
 * are only filled in after run.
 */
package com.meltelin.fireair.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpdateManager implements Runnable {
	private final String TAG = "OTA";
	private int newVersionCode;
	private int currentVersionCode;
	private String newVersionName;
	private String newApkUrl;
	private final String udpateXMlUrl = "http://updates.example/upgrade/phone_update.xml";
	private final String mPackageName = "com.tellato.hometv";

	private boolean fromStartUp;   // 用于分辨是从startup来执行UpdateManager还是在uplater界面来执行

	PackageManager mPackageManager;
	MoreFragment.UpdateApkHandler mUpdateHandler;

	public UpdateManager(PackageManager packageManager , MoreFragment.UpdateApkHandler updateApkHanlder , boolean fromStartup) {
		mPackageManager = packageManager;
		mUpdateHandler = updateApkHanlder;
		fromStartUp = fromStartup;
		try {
			PackageInfo info = mPackageManager.getPackageInfo(mPackageName,
					0);
			currentVersionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package is not installed, currentVersionCode keeps its default 0, so any
			// manifest code above 0 makes isUpdate return true.
			e.printStackTrace();
		}
	}
	public String getNewVersionName(){
		return newVersionName;
	}

	public boolean isUpdate() {
		Log.i(TAG, "check udpate: current_version=" + currentVersionCode +
				";    newVersionCode=" + newVersionCode);
		// The comparison is strict, so equal codes mean no update. For example, installed 12 and
		// remote 12 gives false, while remote 13 gives true.
		if (newVersionCode > currentVersionCode)
			return true;

		return false;
	}

	public String getNewApkURL() {
		return newApkUrl;
	}

	private void getNewVersionFromServer(){
		InputStream inputStream = null;

		try {
			URL url = new URL(udpateXMlUrl);
			inputStream = url.openStream();
			if (inputStream == null) {
				return;
			}
			// parse
			XmlPullParser parser = XmlPullParserFactory.newInstance()
					.newPullParser();
			parser.setInput(inputStream, "utf-8");
			int eventType = parser.getEventType();
			// tagName holds the element whose text is being read. END_TAG clears it, so whitespace
			// text between elements is not assigned to the previous tag.
			String tagName = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					tagName = parser.getName();
				} else if (parser.getEventType() == XmlPullParser.TEXT) {
					Log.i(TAG, "tagName=" + tagName + "; text=" + parser.getText() +
							";   tag="+parser.getName());
					if ("VersionCode".equals(tagName)) {
						// The element text is parsed as a decimal int; for example, text "15" sets
						// newVersionCode to 15.
						newVersionCode = Integer.valueOf(parser.getText());
					} else if ("VersionName".equals(tagName)) {
						newVersionName = parser.getText();
					} else if ("ApkUrl".equals(tagName)) {
						newApkUrl = parser.getText();
					}
				} else if (parser.getEventType() == XmlPullParser.END_TAG) {
					tagName = null;
				}
				eventType = parser.next();
			}
		} catch (MalformedURLException e) {
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} finally{
			if (inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void run() {
		// Exceptions are caught inside, so the handler is notified even when the check failed,
		// with the fields left at their previous values.
		getNewVersionFromServer();

		// Both branches pass this object as msg.obj; only the message code tells the handler which
		// flow started the check.
		if(fromStartUp){
			mUpdateHandler.obtainMessage(MoreFragment.UpdateApkHandler.HANDLER_CHECK_STARTUP, this).sendToTarget();
		}else{
			mUpdateHandler.obtainMessage(MoreFragment.UpdateApkHandler.HANDLER_CHECK_END, this).sendToTarget();
		}

	}
}
