/*
 * Holds the latest state that ProgramReceiver decodes: the full program list, current program id,
 * short and detailed EPG, subtitle and PVR lists, volume, ratio and EPG time. Lists are cleared
 * and then appended frame by frame, and the getters hand out the live lists rather than copies, so
 * a caller sees later updates. Navigation methods find the current program by id in mAllPrograms
 * and wrap around its ends.
 */
package com.tellato.net.connect;

import com.tellato.program.PVR;
import com.tellato.program.Program;
import com.tellato.program.ShortEPG;

import java.util.ArrayList;

/**
 * 节目存有类
 * 
 * 
 */
public class ProgramStorage {
	// 节目类型 0:TV;1:Radio;2:Favorite
	/** TV类型节目 */
	public final static int TYPE_TV = 0;
	/** Radio类型节目 */
	public final static int TYPE_RADIO = 1;
	/** Favorite类型节目 */
	public final static int TYPE_FAV = 2;

	public static final int TYPE_NOTE_SCRAMBLER = 10;
	public static final int TYPE_NOTE_FREE = 11;

	/**
	 * Stays 0 until setCurrentProgramId is first called.
	 */
	private int mCurrentPlayID;

	/**
	 * Starts as an empty ShortEPG, so getShortEPG returns non-null before any EPG frame arrives.
	 */
	private ShortEPG mShortEPG = new ShortEPG();

	private ArrayList<Program> mAllPrograms = new ArrayList<Program>();

	private ArrayList<String> mEPGList = new ArrayList<String>();
	
	private ArrayList<String> mSubtitleList = new ArrayList<String>();
	
	private ArrayList<PVR> mPVRList = new ArrayList<PVR>();

	private String mEpgTime;

	private int mVolum;

	private String mUrl;
	/**
	 * Null until setAudioList is called.
	 */
	private ArrayList<String> mAudioList;

	private int mRatio;

	public void clearProgram() {
		mAllPrograms.clear();
	}
	
	public void clearEPGList() {
		mEPGList.clear();
	}
	
	public void clearSubtitleList() {
		mSubtitleList.clear();
	}
	
	public void clearPVRList() {
		mPVRList.clear();
	}
	
	/**
	 * 解析SI返回的PVR字符串并添加
	 * @param pvrStr
	 */
	public void addPVR(String pvrStr) {
		// Expects at least four ';'-separated parts, each with a fixed-width prefix (5, 5, 5 and 9
		// characters) that is cut off; fewer parts or shorter parts throw. Date and time are
		// parsed in that order but passed to PVR as time, date.
		String [] pvr = pvrStr.split(";");
		String name = pvr[0].substring(5, pvr[0].length());
		String date = pvr[1].substring(5, pvr[1].length());
		String time = pvr[2].substring(5, pvr[2].length());
		String duration = pvr[3].substring(9,pvr[3].length());
		mPVRList.add(new PVR(name, time, date, duration));
	}
	
	public ArrayList<PVR> getPVRList() {
		return mPVRList;
	}
	
	public void addSubtitle(String subtitle) {
		mSubtitleList.add(subtitle);
	}

	public void addProgram(Program program) {
		mAllPrograms.add(program);
	}

	/**
	 * TYPE_FAV selects by the favourite flag regardless of program type; any other type value
	 * returns an empty list.
	 */
	public ArrayList<Program> getProgramByType(int type) {
		ArrayList<Program> programList = new ArrayList<Program>();

		for (Program program : mAllPrograms) {
			switch (type) {
			case TYPE_TV:
				if (program.getType() == TYPE_TV) {
					programList.add(program);
				}
				break;

			case TYPE_RADIO:
				if (program.getType() == TYPE_RADIO) {
					programList.add(program);
				}
				break;

			case TYPE_FAV:
				if (program.isFavor()) {
					programList.add(program);
				}
				break;
			}
		}

		return programList;
	}

	public String getURL() {
		return mUrl;
	}

	public void setURL(String url) {
		this.mUrl = url;
	}

	public void setVolum(int volum) {
		this.mVolum = volum;
	}

	public int getVolum() {
		return mVolum;
	}

	public void setCurrentProgramId(int id) {
		mCurrentPlayID = id;
	}

	public int getCurrentProgramId() {
		return mCurrentPlayID;
	}

	/**
	 * If the current id is not found, index 0 is used; because the loop does not break, the last
	 * matching entry wins on duplicate ids.
	 */
	public Program getNextProgram() {

		int nextProgramId = 0;
		for (int i = 0; i < mAllPrograms.size(); i++) {
			Program program = mAllPrograms.get(i);

			if (program.getId() == getCurrentProgramId()) {
				// Wraps past the end: with 3 programs and the current one at index 2, the next is
				// index 0.
				if (i + 1 < mAllPrograms.size()) {
					nextProgramId = i + 1;
				} else {
					nextProgramId = 0;
				}
			}

		}
		// get(0) throws on an empty list, so callers should check isProgramEmpty first.
		return mAllPrograms.get(nextProgramId);
	}

	public Program getUpProgram() {
		int upProgramId = 0;
		for (int i = 0; i < mAllPrograms.size(); i++) {
			Program program = mAllPrograms.get(i);

			if (program.getId() == getCurrentProgramId()) {
				// Wraps before the start: with the current one at index 0 of 3, the previous is
				// index 2.
				if (i == 0) {
					upProgramId = mAllPrograms.size() - 1;
				} else {
					upProgramId = i - 1;
				}
			}

		}

		return mAllPrograms.get(upProgramId);
	}

	public String getCurrentProgramName() {

		for (Program program : mAllPrograms) {
			if (program.getId() == mCurrentPlayID) {
				return program.getName();
			}
		}
		// Null when no program has the current id, including before any list arrives.
		return null;
	}

	public boolean isProgramEmpty() {
		return mAllPrograms == null || mAllPrograms.isEmpty();
	}

	public void setShortEpg(ShortEPG epg) {
		mShortEPG = epg;
	}

	public ShortEPG getShortEPG() {
		return mShortEPG;
	}

	public void setEPGTime(String epgTime) {
		mEpgTime = epgTime;
	}

	public String getEPGTime() {
		return mEpgTime;
	}

	public void addDetialEPG(String epg) {
		mEPGList.add(epg);
	}

	public ArrayList<String> getDetialEPG() {
		return mEPGList;
	}

	public ArrayList<String> getSubTitleList() {
		return mSubtitleList;
	}

	public ArrayList<String> getAudioList() {
		return this.mAudioList;
	}

	/**
	 * Replaces the list object, so a list obtained earlier from getSubTitleList no longer receives
	 * clears or additions.
	 */
	public void setSubTitleList(ArrayList<String> subTitleList) {
		mSubtitleList = subTitleList;
	}

	public void setAudioList(ArrayList<String> audioList) {
		this.mAudioList = audioList;
	}

	public void setRatio(int ratio) {
		this.mRatio = ratio;
	}

	public int getRatio() {
		return mRatio;
	} 
}
