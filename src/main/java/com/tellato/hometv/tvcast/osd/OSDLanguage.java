/*
 * Lists the audio or subtitle tracks reported by LibVLC and lets the user pick one, with three
 * extra buttons for left, stereo and right audio channel output. setLanguageType chooses which
 * list is built. Each onStart rebuilds the list from the player and keeps the track maps, so a
 * tapped row position can be mapped back to a track id. A pick or a channel click applies the
 * choice and then calls finish(), so the manager stops the panel. Its high priority makes the
 * manager stop active normal and high panels when it starts.
 */
package com.tellato.hometv.tvcast.osd;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.tellato.hometv.R;
import com.tellato.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.videolan.libvlc.LibVLC;

public class OSDLanguage extends OSDInterface implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Values for setLanguageType, which select both the list content and the background.
     */
    public static final int  LANGUAGE_TYPE_AUDIO    = 1;
    public static final int  LANGUAGE_TYPE_SUBTITLE = 2;
    /**
     * Channel choices that setTrack passes to the message sender as they are.
     */
    private static final int AUDIO_TRACK_LEFT_T     = 0;
    private static final int AUDIO_TRACK_STEREO     = 1;
    private static final int AUDIO_TRACK_RIGHT_T    = 2;
    private static final String LANGUAGE                = "LANGUAGE";

    /**
     * Read in onStart, so setLanguageType must be called before the panel is started for the
     * change to show.
     */
    private int                  mCurrentLanType  = LANGUAGE_TYPE_AUDIO;
    private LinearLayout    mAudioContainer;
    private ListView		mLanguageListView;
    /**
     * Stays -1 until a channel button is clicked.
     */
    private int mCurrentTrack = -1;
    /**
     * Refilled on each onStart by the matching getter. onItemClick indexes its key set by row
     * position, so it must belong to the list currently shown.
     */
    private Map<Integer, String> mSubtitleTracksList;
    private Map<Integer, String> mAudioTracksList;
    private RelativeLayout mMainLayout;
    private String TAG = "Language";

    public OSDLanguage(OSDAttributeSet attrSet) {
        super(attrSet);
        TextView leftChannelTxt = (TextView) getActivity().findViewById(R.id.osd_audio_left_channel);
        TextView dimenionalTxt = (TextView) getActivity().findViewById(R.id.osd_audio_dimenional);
        TextView rightChannelTxt = (TextView) getActivity().findViewById(R.id.osd_audio_right_channel);
        mAudioContainer = (LinearLayout) getActivity().findViewById(R.id.osd_audio_channel);
        mLanguageListView = (ListView) getActivity().findViewById(R.id.osd_program_language_listview);
        mMainLayout = (RelativeLayout) getActivity().findViewById(R.id.osd_language);
        mLanguageListView.setOnItemClickListener(this);
        leftChannelTxt.setOnClickListener(this);
        rightChannelTxt.setOnClickListener(this);
        dimenionalTxt.setOnClickListener(this);
        initLanguage();
    }

    @Override
    public boolean onStart() {
        mMainLayout.setVisibility(View.VISIBLE);
        setMainBackground();
        // The list is rebuilt on every start so it reflects the player's tracks now;
        // super.onStart() then resets the timeout.
        displayLanguageByType();
        return super.onStart();
    }

    @Override
    public void onStop() {
        mMainLayout.setVisibility(View.GONE);
        // The channel row is hidden here as well, because displayLanguageByType only makes it
        // visible for audio.
        mAudioContainer.setVisibility(View.GONE);
        super.onStop();
    }

    @Override
    public int getPriority() {
        return PRIORITY_HIGH;
    }

    @Override
    public void onClick(View v) {
        // An unknown view id leaves mCurrentTrack unchanged, so the previous value, or -1, is
        // still sent.
        switch (v.getId()) {
            case R.id.osd_audio_left_channel:
                mCurrentTrack = AUDIO_TRACK_LEFT_T;
                break;
            case R.id.osd_audio_dimenional:
                mCurrentTrack = AUDIO_TRACK_STEREO;
                break;
            case R.id.osd_audio_right_channel:
                mCurrentTrack = AUDIO_TRACK_RIGHT_T;
                break;

            default:
                break;
        }
        // A channel choice goes through the message sender, while list picks call LibVLC directly;
        // in both cases the panel then closes.
        setTrack();
        finish();
    }

    private void setMainBackground() {
        // Any other type keeps whatever background the layout already has.
        switch (mCurrentLanType) {
            case LANGUAGE_TYPE_AUDIO:
                mMainLayout.setBackgroundResource(R.drawable.osd_language_background_audio);
                break;
            case LANGUAGE_TYPE_SUBTITLE:
                mMainLayout.setBackgroundResource(R.drawable.osd_language_background_subtitle);
                break;

            default:
                break;
        }
    }

    private void initLanguage() {
        if (mCurrentLanType == LANGUAGE_TYPE_SUBTITLE) {
            mLanguageListView.setSelection(0);
        } else
            mLanguageListView.setSelection(0);
    }

    private void setTrack() {
        // Sends 0 for left, 1 for stereo, 2 for right, or -1 if no button has been matched yet.
        getPlayerControl().getMsgSender().setAudioTrack(mCurrentTrack);
    }

    public void setAudioTrack(int position) {
        getPlayerControl().getVLC().setAudioTrack(position);
    }

    private void setSubtitle(int position) {
        getPlayerControl().getVLC().setSpuTrack(position);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For a type other than audio or subtitle nothing is applied, but the panel still closes.
        if (mCurrentLanType == LANGUAGE_TYPE_AUDIO) {
            // Maps the row position to a track id through the key set, in the map's iteration
            // order. This matches the rows because getAudioLanguage filled its array from the same
            // map's entries, so row 1 picks the second key.
            setAudioTrack((Integer) mAudioTracksList.keySet().toArray()[position]);
        } else if (mCurrentLanType == LANGUAGE_TYPE_SUBTITLE) {
            setSubtitle((Integer) mSubtitleTracksList.keySet().toArray()[position]);
        }
        finish();
    }

    public void setLanguageType(int type) {
        mCurrentLanType = type;
    }

    private void displayLanguageByType() {
        ArrayList<HashMap<String, String>> languageList = new ArrayList<HashMap<String, String>>();
        // Any other type leaves the list empty; the channel row is shown only for audio.
        if (mCurrentLanType == LANGUAGE_TYPE_AUDIO) {
            languageList = getDisplayList(getAudioLanguage());
        } else if (mCurrentLanType == LANGUAGE_TYPE_SUBTITLE) {
            languageList = getDisplayList(getSubtitleLanguage());
        }
        mLanguageListView.setAdapter(getLanguageAdapter(languageList));
        setAudioVisible();
    }

    private SimpleAdapter getLanguageAdapter(ArrayList<HashMap<String, String>> languageList) {
        // Each row is a map whose LANGUAGE key is bound to the osd_language_name text view.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), languageList, R.layout.osd_language_item, new String[] { LANGUAGE }, new int[] { R.id.osd_language_name });
        return adapter;
    }

    private void setAudioVisible() {
        if (mCurrentLanType == LANGUAGE_TYPE_AUDIO) {
            mAudioContainer.setVisibility(View.VISIBLE);
        } else {
            mAudioContainer.setVisibility(View.GONE);
        }
    }

    /**
     * @param list
     *            Items to write to the log
     */
    private void print(String[] list) {
        for (String itemString : list) {
            LogUtil.d(TAG, "-----------> " + itemString);
        }
    }

    /**
     * @return Audio track descriptions as an array
     */
    private String[] getAudioLanguage() {
        // Fetches a fresh map on each call and keeps it for onItemClick; a null map gives an empty
        // array.
        mAudioTracksList = getPlayerControl().getVLC().getAudioTrackDescription();
        String[] arrList = new String[mAudioTracksList == null ? 0 : mAudioTracksList.size()];
        LogUtil.d("info", "List " + arrList.length);
        if (mAudioTracksList != null && !mAudioTracksList.isEmpty()) {
            int i = 0;
            // The array follows the map's entry order, which is the order onItemClick uses to turn
            // a row back into a key.
            for (Map.Entry<Integer, String> entry : mAudioTracksList.entrySet()) {
                arrList[i] = entry.getValue();
                Log.d(TAG, "Track " + arrList[i]);
                if (entry.getKey() == getPlayerControl().getVLC().getAudioTrack()) {
                	
                }
                i++;
            }
        }
        return arrList;
    }

    /**
     * @param displayList
     *            Items to add to the display map list
     * @return Display list mapping
     */
    private ArrayList<HashMap<String, String>> getDisplayList(String[] displayList) {
        // Wraps each description in its own single-entry map under LANGUAGE, keeping the array
        // order, as SimpleAdapter expects.
        ArrayList<HashMap<String, String>> displayListMap = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < displayList.length; i++) {
            HashMap<String, String> map = new HashMap<String, String>();
            LogUtil.d(TAG, "Add Display " + displayList[i]);
            map.put(LANGUAGE, displayList[i]);
            displayListMap.add(map);
        }
        return displayListMap;
    }

    /**
     * @return Subtitle track descriptions as an array
     */
    private String[] getSubtitleLanguage() {
        LibVLC libVLC = getPlayerControl().getVLC();
        mSubtitleTracksList = libVLC.getSpuTrackDescription();
        // A null description map gives an empty list, so there are no rows to click.
        if (mSubtitleTracksList == null) {
            return new String[0];
        }
        String[] arrList = new String[mSubtitleTracksList.size()];
        int i = 0;
        LogUtil.d(TAG, "List " + arrList.length);
        // Same order rule as the audio list: array index i holds the value of the i-th entry,
        // matching the key set used by onItemClick.
        for (Map.Entry<Integer, String> entry : mSubtitleTracksList.entrySet()) {
            arrList[i] = entry.getValue();
            Log.d(TAG, "Language " + arrList[i]);
            i++;
        }
        return arrList;
    }
}
