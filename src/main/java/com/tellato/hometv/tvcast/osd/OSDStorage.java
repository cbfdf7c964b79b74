/*
 * Holds the created OSD instances and looks one up by its exact class. The Factory builds one
 * instance of each supported OSD, in a fixed order, from the same attribute set. release calls
 * release on each OSD and then empties the list.
 */
package com.tellato.hometv.tvcast.osd;

import java.util.ArrayList;

public class OSDStorage {
	private ArrayList<OSDInterface> mOSDs = new ArrayList<OSDInterface>();

	/**
	 * Keeps the passed list itself, so later changes the caller makes to it show here too.
	 */
	public OSDStorage(ArrayList<OSDInterface> osds) {
		mOSDs = osds;
		
	}

	public void release() {
		for (OSDInterface osd : mOSDs) {
			osd.release();
		}
		mOSDs.clear();
	}

	public OSDInterface get(Class<?> osdClass) {
		for (OSDInterface element : mOSDs) {
			// Exact class match: a subclass instance is not returned when its parent class is
			// asked for, and null comes back when nothing matches.
			if (element.getClass().equals(osdClass)) {
				return element;
			}
		}

		return null;
	}

	/**
	 * Returns the list held here, not a copy.
	 */
	public ArrayList<OSDInterface> getAll() {
		return mOSDs;
	}

	public static final class Factory implements OSDStorageFactory {

		/**
		 * 以下列表为所有支持的OSD
		 *
		 */
		@Override
		public OSDStorage create(OSDInterface.OSDAttributeSet attrSet) {
			ArrayList<OSDInterface> osds = new ArrayList<OSDInterface>();

			osds.add(new OSDRecordControl(attrSet));
			osds.add(new OSDEPGInfo(attrSet));
			osds.add(new OSDProgramInfo(attrSet));
			osds.add(new OSDProgramControl(attrSet));
			osds.add(new OSDSystemInfo(attrSet));
			osds.add(new OSDLanguage(attrSet));
			osds.add(new OSDProgramList(attrSet));
			osds.add(new OSDScreenShow(attrSet));
			osds.add(new OSDEPGMainInfo(attrSet));
			return new OSDStorage(osds);

		}
	}
}
