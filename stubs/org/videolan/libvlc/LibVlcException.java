/*
 * Stand-in for the old LibVLC Android API (org.videolan.libvlc), the video renderer: the checked
 * exception that Util.getLibVlcInstance declares. The stand-in never throws it.
 */
package org.videolan.libvlc;

public class LibVlcException extends Exception {
}
