/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which is not on Maven
 * Central. A small working replacement with the members CustomActivity calls: a menu view behind
 * the activity's content that shows (the content moves aside, leaving behindOffset px of it in view)
 * and hides. There is no swipe or animation: touch modes, fade and shadow width are kept as
 * settings only.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The slideStyle argument of attachToActivity is ignored, so every value acts as SLIDING_CONTENT,
 * while the library throws IllegalArgumentException for anything but SLIDING_WINDOW or
 * SLIDING_CONTENT; isMenuShowing and showContent are private here, though public in the library.
 */
public class SlidingMenu extends FrameLayout {
    public static final int SLIDING_CONTENT = 1;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private final FrameLayout menu;
    private final FrameLayout content;
    private int touchModeAbove = TOUCHMODE_FULLSCREEN;
    private int shadowWidth;
    private int behindOffset;
    private float fadeDegree;

    public SlidingMenu(Context context) {
        super(context);
        menu = new FrameLayout(context);
        menu.setVisibility(GONE);
        content = new FrameLayout(context);
        addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public void setShadowWidth(int width) {
        shadowWidth = width;
    }

    /** The menu takes the width less this offset; that much of the content stays in view. */
    public void setBehindOffset(int offset) {
        behindOffset = offset;
        menu.setPadding(0, 0, offset, 0);
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    /** SLIDING_CONTENT: the activity's content view moves into this menu's content layer. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        while (root.getChildCount() > 0) {
            View child = root.getChildAt(0);
            root.removeViewAt(0);
            content.addView(child);
        }
        root.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutRes) {
        menu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, menu, true);
    }

    public void showMenu() {
        menu.setVisibility(VISIBLE);
        content.setTranslationX(Math.max(0, getWidth() - behindOffset));
    }

    private void showContent() {
        menu.setVisibility(GONE);
        content.setTranslationX(0);
    }

    private boolean isMenuShowing() {
        return menu.getVisibility() == VISIBLE;
    }

    /** Shows the menu when hidden, else hides it; there is no animation either way. */
    public void toggle(boolean animate) {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    /** No views are ignored, as there is no swipe to ignore them for. */
    public void clearIgnoredViews() {
    }
}
