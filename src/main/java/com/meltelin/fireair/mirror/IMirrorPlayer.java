/*
 * Declares one method returning the Surface a mirror player draws into.
 */
package com.meltelin.fireair.mirror;

import android.view.Surface;

public interface IMirrorPlayer {
	
	public Surface getSurface();

}
