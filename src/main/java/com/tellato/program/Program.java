/*
 * An immutable record of one program, filled only by the constructor; getters expose the id, name,
 * type and the favorite and lock flags.
 */
package com.tellato.program;

/**
 * One program of the box's list (frame 6). type is 0 for TV and 1 for radio.
 */
public class Program {

	private int mId;
	private String mName;
	private int mType;
	private boolean mIsScrambler;
	private boolean mIsFavor;
	private boolean mIsLock;
	private boolean mIsSkip;

	/**
	 * The arguments follow the field order: id, name, type, then the scrambled, favorite, locked
	 * and skipped flags.
	 */
	public Program(int id, String name, int type, boolean isScrambler,
			boolean isFavor, boolean isLock, boolean isSkip) {
		mId = id;
		mName = name;
		mType = type;
		mIsScrambler = isScrambler;
		mIsFavor = isFavor;
		mIsLock = isLock;
		mIsSkip = isSkip;
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public int getType() {
		return mType;
	}

	public boolean isFavor() {
		return mIsFavor;
	}

	public boolean isLock() {
		return mIsLock;
	}
}
