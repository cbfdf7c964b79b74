/*
 * Stand-in for anymote's Key (com.google.anymote.Key), the key codes and actions of the remote
 * control protocol that the FireAir box speaks. Only the codes and actions the app sends.
 */
package com.google.anymote;

/**
 * Plain Java enums, lacking the getNumber() of anymote's protobuf-generated Key enums.
 */
public final class Key {
    private Key() {
    }

    public enum Code {
        KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER,
        KEYCODE_MUTE, KEYCODE_VOLUME_DOWN, KEYCODE_VOLUME_UP,
        KEYCODE_MEDIA_PREVIOUS, KEYCODE_MEDIA_NEXT, KEYCODE_MEDIA_STOP, KEYCODE_PAUSE, KEYCODE_MEDIA_PLAY,
        KEYCODE_APOSTROPHE, KEYCODE_HOME, KEYCODE_BACK, KEYCODE_SEARCH, KEYCODE_ENTER, KEYCODE_DEL,
        KEYCODE_ZOOM_IN, KEYCODE_ZOOM_OUT, BTN_MOUSE
    }

    public enum Action {
        DOWN, UP
    }
}
