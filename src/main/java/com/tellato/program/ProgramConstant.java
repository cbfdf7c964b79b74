/*
 * Defines two status codes for a program list entry, and a small record that pairs a program
 * number and name with a status.
 */
package com.tellato.program;

public class ProgramConstant {
	
	public static final int LIST_STATUS_EPG = 0;
	
	public static final int LIST_STATUS_DEL = 1;
	
	public static class ProgramInfo {
		public String mProgramNo;
		public String mProgramName;
		/**
		 * Meant to hold LIST_STATUS_EPG or LIST_STATUS_DEL; the constructor does not check the
		 * value.
		 */
		public int mProgramStatus;
		
		public ProgramInfo(String no, String name, int status) {
			this.mProgramNo = no;
			this.mProgramName = name;
			this.mProgramStatus = status;
		}
	}
}
