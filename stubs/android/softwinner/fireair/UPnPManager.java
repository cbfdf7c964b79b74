/*
 * Stand-in for the FireAir device SDK (android.softwinner.fireair): the UPnP discovery group.
 * Rejoining it makes the stand-in look for its devices again (FireairManager.search).
 */
package android.softwinner.fireair;

public class UPnPManager {
    private static final UPnPManager sInstance = new UPnPManager();

    public static UPnPManager getInstance() {
        return sInstance;
    }

    public void rejoinGroup() {
        FireairManager manager = FireairManager.sInstance;
        if (manager != null)
            manager.search();
    }
}
