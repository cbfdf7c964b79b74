/*
 * Stand-in for anymote's Messages (com.google.anymote.Messages), as the FireAir box extends them:
 * the data list the box sends back, e.g. its Wi-Fi state and access points. A test builds the
 * list the stand-in box answers with (FireairDevice.wifiData).
 */
package com.google.anymote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Messages {
    private Messages() {
    }

    public static final class DataList {
        private final List<DataItem> mItems;

        public DataList(List<DataItem> items) {
            mItems = Collections.unmodifiableList(new ArrayList<DataItem>(items));
        }

        public List<DataItem> getItemList() {
            return mItems;
        }
    }

    /** One item of a list: its string fields and its int fields, each read by index. */
    public static final class DataItem {
        private final String[] mStringFields;
        private final int[] mIntFields;

        public DataItem(String[] stringFields, int[] intFields) {
            mStringFields = stringFields.clone();
            mIntFields = intFields.clone();
        }

        public String getStringField(int index) {
            return mStringFields[index];
        }

        public int getIntField(int index) {
            return mIntFields[index];
        }
    }
}
