/*
 * Compound view that shows an icon and then a single-line label, both configured from XML
 * attributes. The two-argument constructor reads the attributes in getRes and then builds the
 * children in initView. That order matters because setAppName, setAppIcon and setHiden read the
 * fields that getRes fills. The other two constructors skip both steps, so a view made through
 * them has no children.
 */
package com.tellato.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellato.hometv.R;

public class AppItemView extends LinearLayout {
	private TextView mAppNameView;
	private ImageView mAppIconView;
	private CharSequence mTextDefault;
	private int mTextId;
	private float mTextSize;
	private int mIconId;
	private boolean mNeedHiden;

	/**
	 * In sp; getRes converts it to pixels for the current display, so with a scaled density of 2.0
	 * the default becomes 60 px.
	 */
	private static final int TEXT_SIZE_DEFAULT = 30;
	private static final int ICON_WIDTH = 100;
	private static final int ICON_HEIGHT = 100;

	public AppItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getRes(attrs, context);
		initView(context);
	}

	@SuppressLint("NewApi")
	public AppItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AppItemView(Context context) {
		super(context);
	}

	// Attribute indices within R.styleable.AppItemView
	private void getRes(AttributeSet attrs, Context context) {
		// The AppItemView_ indices follow the attribute order in R.styleable.AppItemView. The text
		// attribute is read twice: as a resource id when it is a reference, otherwise as literal
		// text.
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.AppItemView);
		// getDimension returns pixels, which is why setAppName sets the size with COMPLEX_UNIT_PX
		// rather than sp.
		mTextSize = typedArray.getDimension(R.styleable.AppItemView_textSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				TEXT_SIZE_DEFAULT, getResources().getDisplayMetrics()));
		mIconId = typedArray.getResourceId(R.styleable.AppItemView_icon, 0);
		mNeedHiden = typedArray.getBoolean(R.styleable.AppItemView_hideiv, false);
		mTextId = typedArray.getResourceId(R.styleable.AppItemView_text, 0);
		mTextDefault = typedArray.getText(R.styleable.AppItemView_text);
		// Returns the TypedArray to the system pool, so it must not be read after this line.
		typedArray.recycle();
	}

	private void initView(Context context) {
		mAppNameView = new TextView(context);
		mAppIconView = new ImageView(context);
		setAppName();
		setAppIcon();
		setHiden();

		LinearLayout.LayoutParams layoutParamsName = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams layoutParamsIcon = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// A raw pixel value, not scaled by density.
		layoutParamsName.topMargin = 4;
		layoutParamsName.gravity = Gravity.CENTER;
		// The icon is added first, so it comes before the label in the layout order.
		addView(mAppIconView, layoutParamsIcon);
		addView(mAppNameView, layoutParamsName);
	}

	private void setAppName() {
		int white = getResources().getColor(R.color.white);
		mAppNameView.setTextColor(white);
		mAppNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
		mAppNameView.setSingleLine(true);
		mAppNameView.setGravity(Gravity.CENTER);
		// A resource id of 0 means the text attribute was missing or held literal text; then
		// mTextDefault is used, and it may be null.
		if (mTextId > 0) {
			mAppNameView.setText(getResources().getText(mTextId));
		} else {
			mAppNameView.setText(mTextDefault);
		}
	}

	private void setAppIcon() {
		mAppIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// With no icon attribute the id is 0, and the ImageView stays empty but still takes part
		// in layout.
		if(mIconId > 0){
			mAppIconView.setImageResource(mIconId);
		}
	}

	private void setHiden() {
		if (mNeedHiden) {
			// GONE takes the icon out of layout entirely, so the label gets its space.
			mAppIconView.setVisibility(View.GONE);
		}
	}
}
