/*
 * Stand-in for the FireAir device SDK (android.softwinner.fireair): an item of the phone's media
 * server, its resources (the URIs a renderer fetches) and its DIDL-Lite metadata.
 */
package android.softwinner.fireair;

public class MediaObject {
    public final ItemResource[] mItemResource;
    public final String mMeta;

    MediaObject(ItemResource[] itemResource, String meta) {
        mItemResource = itemResource;
        mMeta = meta;
    }

    public static class ItemResource {
        public final String mUri;

        ItemResource(String uri) {
            mUri = uri;
        }
    }
}
