/*
 * Lists the programs of one type (index 0 to 2: TV, radio, favourite) from ProgramStorage, cycles
 * the type with left and right buttons, filters by name as text is typed, and plays the tapped
 * program. mCurProgramList holds the programs behind the adapter rows, so a click position indexes
 * it directly. showCurrentProgramList and findProgram each replace that list and the adapter
 * together. Switching type clears the search text first and then loads the full list of the new
 * type.
 */
package com.tellato.hometv.tvcast.osd;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.tellato.hometv.R;
import com.tellato.net.connect.ProgramStorage;
import com.tellato.program.Program;
import com.tellato.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class OSDProgramList extends OSDInterface implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private static final String PROGRAM_NO = "ProgramNo";
	private static final String PROGRAM_NAME = "ProgramName";
	private static final String TAG = "OSDProgram";
	/**
	 * Indexed by mCurrentType, so the type must stay within 0 to 2.
	 */
	private static final int[] PROGRAM_TYPE = { R.string.program_type_tv,
			R.string.program_type_radio, R.string.program_type_fav };
	private ArrayList<Program> mCurProgramList;
	/**
	 * Passed both to getProgramByType and to PROGRAM_TYPE; starts at 0, the TV entry.
	 */
	private int mCurrentType = 0;
	private LinearLayout mProgramListContainer;
	private TextView mProgramTypeTxt;
	private EditText mProgramSearchExt;
	private ListView mProgramList;

	private ProgramStorage mProgramStorage;

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Upper-casing here has no effect on matching, since findProgram lower-cases both
			// sides.
			String findStr = s.toString().toUpperCase();
			findProgram(findStr);
		}

	};

	public OSDProgramList(OSDAttributeSet attrSet) {
		super(attrSet);
		mProgramListContainer = (LinearLayout) getActivity().findViewById(
				R.id.osd_program_list);
		LinearLayout leftBtn = (LinearLayout) getActivity().findViewById(
				R.id.osd_program_left_btn);
		LinearLayout rightBtn = (LinearLayout) getActivity().findViewById(
				R.id.osd_program_right_btn);
		mProgramTypeTxt = (TextView) getActivity().findViewById(
				R.id.osd_program_type);
		mProgramSearchExt = (EditText) getActivity().findViewById(
				R.id.osd_program_search_Txt);
		LinearLayout searchBtn = (LinearLayout) getActivity().findViewById(
				R.id.osd_program_search_btn);
		mProgramList = (ListView) getActivity().findViewById(
				R.id.osd_programList);
		mProgramList.setOnItemClickListener(this);

		showCurrentProgramList();

		// Added after the first fill, so the clear done during that fill runs no search; later
		// clears go through the watcher.
		mProgramSearchExt.addTextChangedListener(mTextWatcher);

		leftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		searchBtn.setOnClickListener(this);
	}

	@Override
	public boolean onStart() {
		mProgramListContainer.setVisibility(View.VISIBLE);
		return super.onStart();
	}

	@Override
	public void onStop() {
		mProgramListContainer.setVisibility(View.GONE);
		super.onStop();
	}

	/**
	 * Play program if click item, get data from the shown list
	 * */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes mCurProgramList, which holds the rows of the current adapter,
		// whether filtered or not.
		Program program = mCurProgramList.get(position);
		int programId = program.getId();
		int type = program.getType();
		// The same password string is sent for every program.
		String password = "0";
		LogUtil.d("OSDProgram", "Play Program " + program.getName());
		getPlayerControl().getMsgSender().playProgram(programId, type, password);
		// Closes this OSD once the play request is sent.
		finish();
	}

	/**
	 * Selects the row whose id equals the playing program id; if ids repeat the last match wins,
	 * and with no match the selection is left unchanged.
	 */
	private void setSelection() {
		int curPlayProgram = getPlayerControl().getProgramStorage()
				.getCurrentProgramId();
		for (int i = 0; i < mCurProgramList.size(); i++) {
			Program item = mCurProgramList.get(i);
			if (item.getId() == curPlayProgram) {
				mProgramList.setSelection(i);
			}
		}
	}

	/**
	 * Set the program type title, such as : TV,Radio,FAV.
	 * */
	private void setTitle() {
		String typeShow = getActivity().getResources().getString(
				PROGRAM_TYPE[mCurrentType]);
		mProgramTypeTxt.setText(typeShow);
	}

	private void clearFindInfo() {
		mProgramSearchExt.setText("");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.osd_program_left_btn:
			Log.d(TAG, "Change Left");
			changeTypeLeft();
			break;
		case R.id.osd_program_right_btn:
			Log.d(TAG, "Change Right ");
			changeTypeRight();
			break;
		case R.id.osd_program_search_btn:
			// 搜索在输入文字时进行，此按钮只记录日志
			Log.d(TAG, "Search ");
			break;
		}
	}

	/**
	 * Find program by user input
	 * */
	private void findProgram(String inputStr) {
		ArrayList<Program> findProgramList = new ArrayList<Program>();
		// Filters the full list of the current type rather than the last result, so deleting
		// characters widens the match again; an empty string matches every program.
		for (Program item : mProgramStorage.getProgramByType(mCurrentType)) {
			if (item.getName().toLowerCase()
					.contains(inputStr.toLowerCase())) {
				findProgramList.add(item);
			}
		}
		mCurProgramList = findProgramList;
		mProgramList.setAdapter(getProgramAdapter(getPrograms(
				mCurProgramList)));
	}

	/**
	 * Moves 0 to 1, 1 to 2 and 2 back to 0; any other value stays as it is, and the list is still
	 * reloaded.
	 */
	private void changeTypeRight() {
		switch (mCurrentType) {
		case 0:
			mCurrentType = 1;
			break;
		case 1:
			mCurrentType = 2;
			break;
		case 2:
			mCurrentType = 0;
			break;
		default:
			break;
		}
		showCurrentProgramList();
	}

	/**
	 * Moves the other way: 0 to 2, 2 to 1 and 1 to 0.
	 */
	private void changeTypeLeft() {
		switch (mCurrentType) {
		case 0:
			mCurrentType = 2;
			break;
		case 1:
			mCurrentType = 0;
			break;
		case 2:
			mCurrentType = 1;
			break;
		default:
			break;
		}
		showCurrentProgramList();
	}

	/**
	 * Each map holds the program id under PROGRAM_NO and the name under PROGRAM_NAME, the keys the
	 * adapter binds.
	 */
	private ArrayList<HashMap<String, Object>> getPrograms(
			ArrayList<Program> programs) {
		ArrayList<HashMap<String, Object>> programList = new ArrayList<HashMap<String, Object>>();
		for (Program program : programs) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			/**
			 * 获取节目数据的地方
			 * */
			map.put(PROGRAM_NAME, program.getName());
			map.put(PROGRAM_NO, program.getId());
			programList.add(map);
		}
		return programList;
	}

	/**
	 * PROGRAM_NO binds to osd_program_no and PROGRAM_NAME to osd_program_name, so the number shown
	 * in a row is the program id.
	 */
	private SimpleAdapter getProgramAdapter(
			ArrayList<HashMap<String, Object>> programList) {
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), programList,
				R.layout.osd_program_item, new String[] { PROGRAM_NO,
						PROGRAM_NAME }, new int[] { R.id.osd_program_no,
						R.id.osd_program_name });
		return adapter;
	}

	private void showCurrentProgramList() {
		setTitle();
		// After the first fill, clearing fires the watcher, which filters with an empty string;
		// the lines below then set the full list of the type anyway.
		clearFindInfo();
		// Re-read on every refresh, so findProgram uses the storage from the latest load.
		mProgramStorage = getPlayerControl().getProgramStorage();
		mCurProgramList = mProgramStorage.getProgramByType(mCurrentType);
		mProgramList.setAdapter(getProgramAdapter(
				getPrograms(mCurProgramList)));
	}

}
