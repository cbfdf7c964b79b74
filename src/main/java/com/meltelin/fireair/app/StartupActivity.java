/*
 * Splash screen: it fades the welcome image in from alpha 0.1 to 1.0 over 1200 ms and logs the
 * screen size in pixels and dp. When the fade ends it starts MainActivity and finishes itself.
 */
package com.meltelin.fireair.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.meltelin.fireair.R;

public class StartupActivity extends Activity {
	private static final String TAG = "info";
	private ImageView welcoemAnim = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "StartupActivity -> onCreate");
		setContentView(R.layout.activity_startup);
		welcoemAnim = (ImageView)findViewById(R.id.welcome_img);
		
		AlphaAnimation anima = new AlphaAnimation(0.1f, 1.0f);
        anima.setDuration(1200);
        welcoemAnim.startAnimation(anima);
        // The listener is attached in the same onCreate pass, before any animation frame runs, so
        // it still gets the start and end events.
        anima.setAnimationListener(new AnimationImpl());
        showScreenParam();
	}
	private void showScreenParam(){
        /**
         * 获取屏幕的宽和高
         */
        DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);  
                
        float density  = dm.density;        // 屏幕密度（象素比例：0.75/1.0/1.5/2.0）  
        // Pixels divided by density give dp; 1080 px wide at density 3.0 gives 360 dp.
        float width = dm.widthPixels/density;  
        float heigh = dm.heightPixels/density;
        
        int screenWidth = dm.widthPixels;       //屏幕宽（像素，如：480px）  
        int screenHeight = dm.heightPixels;     //屏幕高（像素，如：800px） 
        
        // The cast truncates, so 533.33 dp is logged as 533.
        int screenWidthDip = (int)width;         //屏幕宽（dip，如：320dp）  
        int screenHeightDip = (int)heigh;       //屏幕高（dip，如：533dp）  
 
        Log.i(TAG, "density = " + density);
        Log.i(TAG, "screenWidth = " + screenWidth);
        Log.i(TAG, "screenHeight = " + screenHeight);
        Log.i(TAG, "screenWidthDip = " + screenWidthDip);
        Log.i(TAG, "screenHeightDip = " + screenHeightDip);
	}
	
	private class AnimationImpl implements Animation.AnimationListener{
		@Override
		public void onAnimationEnd(Animation animation) {
			showMainActivity();
			// Finishing after starting MainActivity takes the splash off the back stack, so Back
			// does not return to it.
			finish();
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		@Override
		public void onAnimationStart(Animation animation) {
			// The welcome background is set when the fade begins, so it fades in together with the
			// image.
			welcoemAnim.setBackgroundResource(R.drawable.bg_welcome1);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void showMainActivity(){
		Intent intent= new Intent(this,MainActivity.class);
		startActivity(intent);
	}

}
