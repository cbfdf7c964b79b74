/*
 * Keeps a Wi-Fi scan loop running while a caller is either searching for access points whose SSID
 * contains given labels or waiting to join one SSID, and turns each scan-results broadcast into a
 * search report or a connection attempt. Control runs from start(), which registers the receiver,
 * through searchApWith or connectTo(ConnectTarget), which set mSearchListener or mConnTarget. The
 * Scanner handler then starts a scan every 10 seconds, and onReceive hands each set of results to
 * findAp or connectTo(). Both rebuild mAps from saved configurations and scan results, and
 * mLastPriority tracks the highest saved priority so that a new connection outranks the rest.
 * stop() undoes start() and drops any pending search or target without notifying it.
 */
package com.meltelin.fireair.core;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class WifiProxy extends BroadcastReceiver {
	private static final String TAG = "WifiProxy";
	private final static String KEYSTORE_SPACE = "keystore://";
	/**
	 * Delay between scan attempts in the Scanner loop: 10 * 1000 = 10000 ms.
	 */
	private final static int WIFI_RESCAN_INTERVAL_MS = 10 * 1000;
	
	/**
	 * Last list built by constructAccessPoints; each build replaces it, and isSaved, connect and
	 * enableNetworks read it. It is null until the first build, which isSaved allows for.
	 */
	private ArrayList<AccessPoint> mAps;
	private String[] mSearchLabels;
	private SearchResultListener mSearchListener;
	/**
	 * Pending connection; it is cleared when the SSID is reported connected, when its scan misses
	 * run out, or by stop().
	 */
	private ConnectTarget mConnTarget = null;
	
	private final Scanner mScanner;
	private final Context mContext;
	private final IntentFilter mFilter;
	private final ConnectivityManager mConnManager;
	private final WifiManager mWifiManager;
	/**
	 * Highest priority among saved networks, recomputed by each build; connect bumps it to give
	 * the chosen network the top priority.
	 */
	private int mLastPriority;
	
	public WifiProxy(Context context) {
		mContext = context;
		
		mFilter = new IntentFilter();
		mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		
		mScanner = new Scanner();
		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		mConnManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	public void start() {
		mContext.registerReceiver(this, mFilter);
	}
	
	/**
	 * Unregistering here means stop() expects an earlier start(); a pending listener or target is
	 * dropped without any callback.
	 */
	public void stop() {
		mContext.unregisterReceiver(this);
		mSearchListener = null;
		mConnTarget = null;
		mScanner.pause();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
        	int state = intent.getIntExtra(
        			WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        	// A null detailed state lets updateScanner decide only from the Wi-Fi state and
        	// whether a search or target is pending.
        	updateScanner(state, null);
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
        	if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
        		// A pending connection takes precedence, so results go to the search listener only
        		// when no target is waiting.
        		if (mConnTarget != null) {
        			connectTo();
        		} else if (mSearchListener != null) {
        			findAp();
        		}
        	}
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
        	NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(
        			WifiManager.EXTRA_NETWORK_INFO);
        	if (info.isConnected() && mConnTarget != null) {
        		// The target is reported and cleared only when the connected SSID equals mSsid,
        		// bare or in the double quotes that newer platforms report it in.
        		String ssid = mWifiManager.getConnectionInfo().getSSID();
        		if (mConnTarget.mSsid.equals(ssid) || AccessPoint.convertToQuotedString(mConnTarget.mSsid).equals(ssid)) {
        			if (mConnTarget.mListener != null) {
        				mConnTarget.mListener.onConnectResult(true);
        			}
        			mConnTarget = null;
        		}
        	}
        	// Runs after every network state change, so scanning pauses while an IP address is
        	// obtained and resumes afterwards if work is pending.
        	updateScanner(mWifiManager.getWifiState(), info.getDetailedState());
        }
	}
	
	/**
	 * The scanner resumes only when Wi-Fi is enabled, the state is not OBTAINING_IPADDR, and a
	 * search listener or connect target is set; every other case pauses it and resets its failure
	 * count.
	 */
	private void updateScanner(int wifiState, DetailedState state) {
		if (wifiState != WifiManager.WIFI_STATE_ENABLED) {
			mScanner.pause();
		} else {
			// stop scanning while obtaining an ip address.
			if (state == DetailedState.OBTAINING_IPADDR) {
				mScanner.pause();
			} else {
				if (mSearchListener == null && mConnTarget == null) {
					mScanner.pause();
				} else {
					mScanner.resume();
				}
			}
		}
	}
	
	/**
	 * Looks only at mAps from the last build, so it returns false before any search or connection
	 * has run. The first entry matching title and security decides the result. A keystore-backed
	 * config reports false and may prompt the user to unlock.
	 */
	public boolean isSaved(String ssid, int security) {
		boolean ret = false;
		if (mAps != null) {
			for (AccessPoint ap : mAps) {
				if (ap.getTitle().equals(ssid) && ap.getSecurity() == security) {
					if (requireKeyStore(ap.getConfig())) {
						// force overwrite
						ret = false;
					} else {
						ret = ap.networkId != -1;
					}
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Get connected access point's ssid.
	 * Return null if there's no access point connected.
	 */
	public String getConnectedSsid() {
		NetworkInfo info = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (info != null && info.isConnected()) {
			return mWifiManager.getConnectionInfo().getSSID();
		} else {
			return null;
		}
	}
	
	/**
	 * A null listener clears the search and returns false. With Wi-Fi on, results are reported at
	 * once from the current scan results. With forceWifiEnable, Wi-Fi is switched on, and the
	 * enabled-state broadcast then resumes the scanner, whose results reach findAp.
	 */
	public synchronized boolean searchApWith(String[] labels, 
			SearchResultListener listener, boolean forceWifiEnable) {
		boolean ret = false;
		mSearchListener = listener;
		if (mSearchListener != null) {
			mSearchLabels = labels;
			int wifiState = mWifiManager.getWifiState();
			if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
				findAp();
				ret = true;
			} else if (forceWifiEnable) {
				if (wifiState != WifiManager.WIFI_STATE_ENABLING) {
					mWifiManager.setWifiEnabled(true);
				}
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * Pauses the scanner unless a connect target still needs scans.
	 */
	public synchronized void stopSearch() {
		mSearchListener = null;
		updateScanner(mWifiManager.getWifiState(), 
				mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getDetailedState());
	}
	
	/**
	 * The listener stays set, so every later scan result repeats this search until stopSearch or
	 * stop; the break adds each access point at most once even when several labels match.
	 */
	private void findAp() {
		Collection<AccessPoint> aps = constructAccessPoints();
		ArrayList<ApItem> result = new ArrayList<ApItem>();
		for (AccessPoint ap : aps) {
			for (String label : mSearchLabels) {
				if (ap.ssid.contains(label) && ap.getLevel() > -1) {
					result.add(new ApItem(ap.getTitle(), ap.getSecurity()));
					break;
				}
			}
		}
		mSearchListener.onSearchResult(result);
		updateScanner(mWifiManager.getWifiState(), 
				mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getDetailedState());
	}
	
	/**
	 * Replacing the target drops any earlier one without a callback. When Wi-Fi is off the attempt
	 * waits for a later scan-results broadcast.
	 */
	public synchronized void connectTo(ConnectTarget target) {
		mConnTarget = target;
		if (mConnTarget != null && mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			connectTo();
		}
	}
	
	/**
	 * Matches the exact ssid, not the title. A saved network with no keystore is reused by id, an
	 * open one (security 0) gets a fresh open config, and any other is submitted with the
	 * password. Success is reported later from onReceive, and the target stays set, so each scan
	 * until then repeats the attempt.
	 */
	private void connectTo() {
		Collection<AccessPoint> aps = constructAccessPoints();
		AccessPoint target = null;
		for (AccessPoint ap : aps) {
			if (ap.ssid.equals(mConnTarget.mSsid)) {
				target = ap;
				break;
			}
		}
		if (target != null) {
			if (target.networkId != -1 && !requireKeyStore(target.getConfig())) {
				connect(target.networkId);
			} else {
				// open network
				if (target.security == 0) {
					target.generateOpenNetworkConfig();
					final int netid = mWifiManager.addNetwork(target.getConfig());
					mWifiManager.enableNetwork(netid, false);
					connect(netid);
				} else {
					submit(target, mConnTarget.mPassword);
				}
			}
		} else {
			// With mRetry 2, the first two scans without the SSID lower it to 1 and 0, and the
			// third reports failure; a new target starts at 0 and fails on its first miss.
			if (mConnTarget.mRetry > 0) {
				mConnTarget.mRetry--;
			} else {
				if (mConnTarget.mListener != null) {
					mConnTarget.mListener.onConnectResult(false);
				}
				mConnTarget = null;
			}
			updateScanner(mWifiManager.getWifiState(), 
					mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getDetailedState());
		}
	}
	
	private void connect(int netid) {
		// addNetwork returns -1 when it fails; such an id is ignored here.
		if (netid != -1) {
			// avoid too large priority.
			if (mLastPriority > 1000000) {
				for (int i= mAps.size() - 1; i >= 0; i--) {
					AccessPoint ap = mAps.get(i);
					if (ap.networkId != -1) {
						WifiConfiguration config = new WifiConfiguration();
						config.networkId = ap.networkId;
						config.priority = 0;
						mWifiManager.updateNetwork(config);
					}
				}
				mLastPriority = 0;
			}
			WifiConfiguration config = new WifiConfiguration();
			config.networkId = netid;
			// For example, mLastPriority 5 gives this network 6, above every other saved network.
			config.priority = ++mLastPriority;
			mWifiManager.updateNetwork(config);
			saveNetworks();
			// Passing true disables the other networks in the running state; saveNetworks has
			// already re-enabled them before saving.
			mWifiManager.enableNetwork(netid, true);
			mWifiManager.reconnect();
		}
	}
	
	/**
	 * Enables every listed config that is not enabled without disabling the others; configs of
	 * unsaved access points are skipped when null.
	 */
	private void enableNetworks() {
		for (int i=mAps.size() - 1; i >= 0; i--) {
			WifiConfiguration config = mAps.get(i).getConfig();
			if (config != null && config.status != WifiConfiguration.Status.ENABLED) {
				mWifiManager.enableNetwork(config.networkId, false);
			}
		}
	}
	
	private void saveNetworks() {
		enableNetworks();
		mWifiManager.saveConfiguration();
	}
	
	/**
	 * Saved configurations come first, then scan results are merged: a result that updates an
	 * access point with the same SSID is absorbed, otherwise it becomes a new entry. The sorted
	 * list becomes mAps and is also returned.
	 */
	private List<AccessPoint> constructAccessPoints() {
		ArrayList<AccessPoint> aps = new ArrayList<AccessPoint>();
		/** Lookup table to more quickly update AccessPoints by only considering objects with the
        correct SSID.  Maps SSID -> List of AccessPoints with the given SSID.  */
        Multimap<String, AccessPoint> apMap = new Multimap<String, AccessPoint>();
		
		final NetworkInfo connInfo = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs != null) {
        	// The reset happens only when the platform returns a configuration list, so otherwise
        	// the previous maximum stays.
        	mLastPriority =  0;
        	for (WifiConfiguration config : configs) {
        		if (config.priority > mLastPriority) {
        			mLastPriority = config.priority;
        		}
        		AccessPoint ap = new AccessPoint(mContext, config);
        		ap.update(mWifiManager.getConnectionInfo(), connInfo.getDetailedState());
        		aps.add(ap);
        		apMap.put(ap.ssid, ap);
        	}
        }
        final List<ScanResult> results = mWifiManager.getScanResults();
        if (results != null) {
        	for (ScanResult result : results) {
        		// Ignore hidden and ad-hoc networks.
        		if (result.SSID == null || result.SSID.length() == 0 ||
        				result.capabilities.contains("[IBSS]")) {
        			continue;
        		}

        		boolean found = false;
        		// getAll returns an empty list for an SSID not seen yet, so a result with a new
        		// SSID falls through to a new entry.
        		for (AccessPoint ap : apMap.getAll(result.SSID)) {
        			if (ap.update(result)) {
        				found = true;
        			}
        		}
        		if (!found) {
        			AccessPoint ap = new AccessPoint(mContext, result);
        			aps.add(ap);
        			apMap.put(ap.ssid, ap);
        		}
        	}
        }
        mAps = aps;
        if (mAps.size() > 0) {
        	Collections.sort(mAps);
        }
		return aps;
	}
	
	/**
	 * A security type getConfig cannot fill gives null and nothing happens. An existing id is
	 * updated and saved but not connected. A new network is connected only when it needs no
	 * keystore; otherwise it is just saved while the user is asked to unlock.
	 */
	private void submit(AccessPoint ap, String password) {
		WifiConfiguration config = getConfig(ap, password);
		if (config != null) {
			if (config.networkId != -1) {
				mWifiManager.updateNetwork(config);
                saveNetworks();
			} else {
                int netid = mWifiManager.addNetwork(config);
                if (netid != -1) {
                	mWifiManager.enableNetwork(netid, false);
                	config.networkId = netid;
                	// check if keystore is needed.
                	boolean needKeyStore = requireKeyStore(config);
                	if (needKeyStore) {
                		saveNetworks();
                	} else {
                		connect(netid);
                	}
                }
			}
		}
	}
	
	// fill in the configuration content
	WifiConfiguration getConfig(AccessPoint ap, String password) {
		WifiConfiguration config = new WifiConfiguration();

        if (ap.networkId == -1) {
            // Configure fields for an access point entry we haven't seen before.
		    config.SSID = AccessPoint.convertToQuotedString(ap.ssid);
		    
		} else {
			config.networkId = ap.networkId;
        }
        switch (ap.security) {
            // WEP
            case 1:
                config.allowedKeyManagement.set(KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
                int length = password.length();
                // WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
                if ((length == 10 || length == 26 || length == 58) &&
                        password.matches("[0-9A-Fa-f]*")) {
                    config.wepKeys[0] = password;
                } else {
                    config.wepKeys[0] = '"' + password + '"';
                }
                break;

            // WPA-PSK
            case 2:
                config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
                // Exactly 64 hex digits are taken as a raw key; shorter text is quoted as a
                // passphrase.
                if (password.matches("[0-9A-Fa-f]{64}")) {
                    config.preSharedKey = password;
                } else {
                    config.preSharedKey = '"' + password + '"';
                }
                break;

            default:
                return null;
        }
        return config;
	}
	
	/**
	 * Returns true only when the config references the keystore and the KeyStore reports itself
	 * locked. It tries state() first and falls back to test() when state() is missing; a state
	 * other than UNLOCKED, or a test() result other than 1, triggers the unlock prompt. Any
	 * reflection failure yields false.
	 */
	private boolean requireKeyStore(WifiConfiguration config) {
		Object keyStore = _requireKeyStore(config) ? hiddenInstance("android.security.KeyStore") : null;
		if (keyStore != null) {
			Method method = null;
			try {
				method = keyStore.getClass().getMethod("state");
			} catch (NoSuchMethodException e) {
				Log.e(TAG, "######no such method: state()");
			}
			if (method != null) {
				try {
					Object ret = method.invoke(keyStore);
					if (ret != null && !"UNLOCKED".equals(ret.toString())) {
						// unlock Credentials.
						unlockCredentials();
						return true;
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			} else {
				try {
					method = keyStore.getClass().getMethod("test");
				} catch (NoSuchMethodException e) { /* ignore */ }
				try {
					if (method != null && 1 != ((Integer) method.invoke(keyStore)).intValue()) {
						// unlock Credentials.
						unlockCredentials();
						return true;
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	
	private static boolean _requireKeyStore(WifiConfiguration config) {
		if (config != null) {
			Field field = null;
			
			try {
				field = WifiConfiguration.class.getField("key_id");
			} catch (NoSuchFieldException e) {
				/* ignore */
			}
			if (field != null) {
				Object entpr = null;
				try {
					entpr = field.get(config);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				if (entpr != null) {
					if (!TextUtils.isEmpty(value(entpr))) {
						return true;
					}
				}
			} else {
				try {
					field = WifiConfiguration.class.getField("private_key");
				} catch (NoSuchFieldException e) {
					/* ignore */
				}
				if (field != null) {
					Object entpr = null;
					try {
						entpr = field.get(config);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
					if (entpr != null) {
						if (value(entpr) != null && value(entpr).startsWith(KEYSTORE_SPACE)) {
							return true;
						}
					}
				}
			}
			
			String[] values = new String[] {value(field(config, "ca_cert")), 
					value(field(config, "client_cert"))};
			for (String value : values) {
				if (value != null && value.startsWith(KEYSTORE_SPACE)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * getInstance() of a hidden platform class (android.security.KeyStore, Credentials), or null on
	 * a platform without it.
	 */
	private static Object hiddenInstance(String className) {
		try {
			return Class.forName(className).getMethod("getInstance").invoke(null);
		} catch (Exception e) {
			return null;
		}
	}

	/** Credentials.getInstance().unlock(context): asks the user to unlock the key store. */
	private void unlockCredentials() {
		// If the class is absent, credentials is null and the resulting exception is caught and
		// logged.
		Object credentials = hiddenInstance("android.security.Credentials");
		try {
			credentials.getClass().getMethod("unlock", Context.class).invoke(credentials, mContext);
		} catch (Exception e) {
			Log.e(TAG, "######cannot unlock credentials: " + e);
		}
	}

	/** A field of the config by name (the enterprise fields went in API 18), or null. */
	private static Object field(WifiConfiguration config, String name) {
		try {
			return WifiConfiguration.class.getField(name).get(config);
		} catch (Exception e) {
			return null;
		}
	}

	/** value() of a WifiConfiguration.EnterpriseField (gone since API 18), or null. */
	private static String value(Object entpr) {
		try {
			return (String) entpr.getClass().getMethod("value").invoke(entpr);
		} catch (Exception e) {
			return null;
		}
	}
	
    /**
     * Maps each SSID to the access points with it, in insertion order, so a scan result is only
     * compared with entries of the same SSID.
     */
    private class Multimap<K,V> {
    	private HashMap<K, List<V>> store = new HashMap<K, List<V>>();
        /** retrieve a non-null list of values with key K */
        List<V> getAll(K key) {
        	List<V> values = store.get(key);
            return values != null ? values : Collections.<V>emptyList();
        }

        void put(K key, V val) {
        	List<V> curVals = store.get(key);
            if (curVals == null) {
                curVals = new ArrayList<V>(3);
                store.put(key, curVals);
            }
            curVals.add(val);
        }
    }
    
    public InetAddress getBroadcastAddress() throws IOException {
		DhcpInfo dhcp = mWifiManager.getDhcpInfo();
	    int bcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
	    byte[] quads = new byte[4];
	    for (int k=0; k<4; k++) {
	    	quads[k] = (byte) ((bcast >> k*8) & 0xff);
	    }
	    return InetAddress.getByAddress(quads);
	}
   
    /**
     * Runs on the Looper of the thread that constructed WifiProxy, as one self-posting message
     * (what 0).
     */
    @SuppressLint("HandlerLeak") private class Scanner extends Handler {
    	private int mRetry = 0;
    	
    	void resume() {
    		// Checking for a queued message keeps repeated resumes from starting a second loop.
    		if (!hasMessages(0)) {
    			sendEmptyMessage(0);
    		}
    	}
    	
    	void pause() {
    		mRetry = 0;
    		removeMessages(0);
    	}
    	
        @Override
        public void handleMessage(Message message){
            // A successful scan clears the failure count and schedules the next one in 10 s. Two
            // failures still reschedule, but the third consecutive failure ends the loop until the
            // next resume.
            if (mWifiManager.startScan()) {
                mRetry = 0;
            } else if (++mRetry >= 3) {
                mRetry = 0;
                return;
            }
            sendEmptyMessageDelayed(0, WIFI_RESCAN_INTERVAL_MS);
        }
    }
    
    public interface SearchResultListener {
    	public void onSearchResult(ArrayList<ApItem> result);
    }
    
    public interface ConnectListener {
    	void onConnectResult(boolean success);
    }
    
    public class ApItem {
    	private final String mSsid;
    	private final int mSecurity;
    	
    	ApItem(String ssid, int security) {
    		mSsid = ssid;
    		mSecurity = security;
    	}
    	
    	public String getSsid() {
    		return mSsid;
    	}
    	
    	public int getSecurity() {
    		return mSecurity;
    	}
    }
    
    /**
     * The fields are package-private, so mRetry can be set after construction to tolerate scans
     * that miss the SSID.
     */
    public class ConnectTarget {
    	final String mSsid;
    	final int mSecurity;
    	final String mPassword;
    	final ConnectListener mListener;
    	int mRetry;
    	
    	public ConnectTarget(String ssid, int security, String password, ConnectListener l) {
    		mSsid = ssid;
    		mSecurity = security;
    		mPassword = password;
    		mListener = l;
    	}
    }
}
