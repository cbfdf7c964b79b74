/*
 * Stand-in for the FireAir device SDK (android.softwinner.fireair): the phone's DLNA media server.
 * It maps a local file to the http URI a renderer would fetch from this phone, and to DIDL-Lite
 * metadata with the title, the UPnP class and MIME type from the extension, and the duration of
 * audio and video. The stand-in does not serve the files.
 */
package android.softwinner.fireair;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

public class FireairMediaServer {
    private static final int PORT = 49152;
    private final String mUuid;
    private volatile boolean mStopped;

    /** The stand-in announces nothing on the network, so the friendly name is not kept. */
    FireairMediaServer(String name, String uuid) {
        mUuid = uuid;
    }

    void stop() {
        mStopped = true;
    }

    /** Null when the server is stopped or there is no such file. */
    public MediaObject getObjectFromPath(String path) {
        File file = new File(String.valueOf(path));
        if (mStopped || path == null || !file.isFile())
            return null;
        String name = file.getName();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        if (mime == null)
            mime = "application/octet-stream";
        String upnpClass = mime.startsWith("image/") ? "object.item.imageItem.photo"
                : mime.startsWith("video/") ? "object.item.videoItem"
                : mime.startsWith("audio/") ? "object.item.audioItem.musicTrack" : "object.item";
        String uri = "http://127.0.0.1:" + PORT + "/" + mUuid + Uri.encode(file.getAbsolutePath(), "/");
        String meta = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"" + TextUtils.htmlEncode(file.getAbsolutePath()) + "\" parentID=\"0\" restricted=\"1\">"
                + "<dc:title>" + TextUtils.htmlEncode(name) + "</dc:title><upnp:class>" + upnpClass + "</upnp:class>"
                + "<res protocolInfo=\"http-get:*:" + mime + ":*\" size=\"" + file.length() + "\""
                + duration(file, mime) + ">" + TextUtils.htmlEncode(uri) + "</res></item></DIDL-Lite>";
        return new MediaObject(new MediaObject.ItemResource[] { new MediaObject.ItemResource(uri) }, meta);
    }

    /** The res duration attribute, H:MM:SS.mmm, for audio and video whose length can be read. */
    private static String duration(File file, String mime) {
        if (!mime.startsWith("audio/") && !mime.startsWith("video/"))
            return "";
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            long ms = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            return String.format(Locale.US, " duration=\"%d:%02d:%02d.%03d\"", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
        } catch (RuntimeException e) {
            return "";
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
