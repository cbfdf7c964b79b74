/*
 * Shows the mirrored video on a full-screen surface view and sends touches back to the source. On
 * create it gets the shared mirror server and, if a device is connected, gives the server a
 * handler. The server uses that handler to get the drawing surface and to ask the activity to
 * finish; without a connection the activity shows a toast and closes. Each touch with one or two
 * pointers becomes a text frame of CRLF-ended lines: pointer count, action code, then x and y for
 * each pointer scaled to the source resolution. That frame goes to the manager's data sender, and
 * pausing ends the session while destroying it releases the surface and stops the server.
 */
package com.meltelin.fireair.mirror;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.softwinner.fireair.FireairManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.Toast;

import com.meltelin.fireair.R;

public class FireairMirrorActivity extends Activity{
    private static final String TAG = "FireairMirrorActivity";
    private FireairManager  mFireairManager;
    private MirrorHandler mMirrorHandler;
    FireairMirrorServer mMirrorServer;
    MirrorSurfaceView mMirrorView;
    private int mSourceWidth;
    private int mSourceHeight;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mirror_view);
        Log.i(TAG, "==========Activity on Create========");
        // The manager provides the source resolution and the data sender used in onTouchEvent.
        mFireairManager = FireairManager.getInstance(getApplicationContext());
        mMirrorView = (MirrorSurfaceView) findViewById(R.id.mirror_surface);
        mMirrorServer = FireairMirrorServer.getInstance(this);
        if (mMirrorServer.isDeviceConnected()) {
            mMirrorHandler = new MirrorHandler();
            // setHandler also wakes any thread already blocked in the server's
            // requestDisplaySurface.
            mMirrorServer.setHandler(mMirrorHandler);
        }else {
            Toast.makeText(this, "Network disconnected.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Created on the main thread in onCreate, so EXIT_HANDLER messages posted from the server's
     * state listener are handled there, while getSurface runs on whatever thread calls
     * requestDisplaySurface and may block it.
     */
    class MirrorHandler extends Handler {
        public static final int EXIT_HANDLER = 1;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EXIT_HANDLER:
                    finish();
                    break;
                default:
                    break;
            }
        }

        public Surface getSurface() {
            // Blocks until surfaceCreated has stored a surface.
            return mMirrorView.requestSurface();
        }
    }
	
	@Override
	protected void onDestroy() {
		Log.i(TAG, "==========Activity on Destory========");
		// The handler is cleared next, so a later requestDisplaySurface waits for a new activity
		// instead of returning this released view's surface.
		mMirrorView.release();
        if (mMirrorServer != null) {
            mMirrorServer.setHandler(null);
            // stopServer clears the remembered source name, so the same source can set up a new
            // session when it connects again.
            mMirrorServer.stopServer();
            mMirrorServer = null;
        }
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "==========Activity on Pause========");
		super.onPause();
		// Leaving the foreground ends mirroring: the message finishes the activity, which then
		// reaches onDestroy and stopServer.
		mMirrorHandler.sendEmptyMessage(MirrorHandler.EXIT_HANDLER);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		String frame = null;
		int pointerCount = event.getPointerCount();
		Log.d(TAG,"@@@@@@@@@@@@"+"onTouchEvent()..pointerCount = "+pointerCount);
		int action = event.getAction();
		Log.d(TAG,"@@@@@@@@@@@@"+"onTouchEvent()..action = "+action);
		float x0=0, y0=0, x1=0, y1=0;
		// With any pointer count other than 1 or 2, frame stays null and nothing is sent.
		if (pointerCount == 1) {
			// Example: one finger down at (360, 640) in a 720x1280 view with a 1920x1080 source
			// gives "1\r\n0\r\n960\r\n540\r\n".
			frame = pointerCount + "\r\n";
			x0 = event.getX();
			y0 = event.getY();			
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				frame += MotionEvent.ACTION_DOWN + "\r\n";
				break;
			case MotionEvent.ACTION_UP:
				frame += MotionEvent.ACTION_UP + "\r\n";
				break;
			case MotionEvent.ACTION_MOVE:
				frame += MotionEvent.ACTION_MOVE + "\r\n";
				break;
			default:
				// Any other code, e.g. a cancel (3), is sent as it is, so the action line is
				// never missing.
				frame += action + "\r\n";
				break;
			}
		}
		if (pointerCount == 2) {			
			frame = pointerCount + "\r\n";
			// Index 0 and 1 are the two pointers in the event's order, and both pairs are sent.
			x0 = event.getX(0);
			y0 = event.getY(0);
			x1 = event.getX(1);
			y1 = event.getY(1);
			// The action comes from getAction without masking, so pointer down and up codes keep
			// their pointer-index bits in the value sent.
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				frame += MotionEvent.ACTION_DOWN + "\r\n";//0
				System.out.println("ACTION_DOWN pointerCount=" + pointerCount);
				break;
			case MotionEvent.ACTION_POINTER_2_DOWN:
				frame += MotionEvent.ACTION_POINTER_2_DOWN + "\r\n";//261
				System.out.println("ACTION_POINTER_2_DOWN pointerCount=" + pointerCount);
				break;
			case MotionEvent.ACTION_POINTER_1_DOWN:
				frame += MotionEvent.ACTION_POINTER_1_DOWN + "\r\n";//5
				System.out.println("ACTION_POINTER_1_DOWN pointerCount=" + pointerCount);
				break;
			case MotionEvent.ACTION_UP:
				frame += MotionEvent.ACTION_UP + "\r\n";//1
				System.out.println("ACTION_UP pointerCount=" + pointerCount);
				break;
			case MotionEvent.ACTION_POINTER_2_UP:
				frame += MotionEvent.ACTION_POINTER_2_UP + "\r\n";//262
				System.out.println("ACTION_POINTER_2_UP pointerCount=" + pointerCount);
				break;
			case MotionEvent.ACTION_POINTER_1_UP:
				frame += MotionEvent.ACTION_POINTER_1_UP + "\r\n";//6
				System.out.println("ACTION_POINTER_1_UP pointerCount=" + pointerCount);
				break;
			case MotionEvent.ACTION_MOVE:
				frame += MotionEvent.ACTION_MOVE + "\r\n";//2
				System.out.println("ACTION_MOVE pointerCount=" + pointerCount);
				break;
			default:
				frame += action + "\r\n";
				break;
			}
		}
		
		// The source size is read again on every event, so a change of source resolution applies
		// from the next touch.
		mSourceWidth = mFireairManager.mirrorSinkGetSourceWidth();
		mSourceHeight = mFireairManager.mirrorSinkGetSourceHeight();
		int screen_width = mMirrorView.getWidth();
		int screen_height = mMirrorView.getHeight();
		Log.d(TAG,"mSourceWidth is "+mSourceWidth+"   mSourceHeight is "+mSourceHeight);
		
		if (frame != null) {
			// scale view coordinates to the source resolution
			int x = (int) (mSourceWidth * x0 / screen_width);
			int y = (int) (mSourceHeight * y0 / screen_height);
			frame += x + "\r\n" + y + "\r\n";
			if (pointerCount == 2) {
				x = (int) (mSourceWidth * x1 / screen_width);
				y = (int) (mSourceHeight * y1 / screen_height);
				frame += x + "\r\n" + y + "\r\n";
			}
			// The whole frame is passed as its byte array together with its length; it contains
			// only digits, minus signs and CRLF.
			mFireairManager.getDataSender().dataSender(frame.getBytes(),0L,frame.getBytes().length);
		}				
		// The frame has already been sent, whatever the superclass returns.
		return super.onTouchEvent(event);
	}
}
