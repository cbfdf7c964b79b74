/*
 * Builds an OSDStorage from the attribute set shared by all OSDs.
 */
package com.tellato.hometv.tvcast.osd;

interface OSDStorageFactory{
	public OSDStorage create(OSDInterface.OSDAttributeSet attrSet);
}
