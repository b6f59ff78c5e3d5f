/*
 * Watches USB attach and detach broadcasts and counts mass storage interfaces on the devices
 * involved; while that count is above zero, a background thread polls mounted external volumes
 * once a second. Each poll compares the mounted paths with the previous set and sends local
 * ACTION_MEDIA_MOUNTED or ACTION_MEDIA_EJECT broadcasts for paths that appeared or vanished. The
 * count is changed from the constructor and onReceive, and the mounted path set is shared with the
 * poller threads. A new poller joins the previous one before polling, and a stopped poller ejects
 * every path it still holds.
 */
package app.filename;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BaseBundle;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class UsbStorageReceiver extends BroadcastReceiver {
	private Context context;
	/**
	 * Number of mass storage interfaces counted as attached; a poller runs while it is above zero,
	 * and a release never leaves it below zero.
	 */
	private int activeCount = 0;
	/**
	 * Paths seen mounted on the last poll, replaced on each pass and compared with the previous
	 * set; null means none.
	 */
	private HashSet mountedPaths = null;
	
	/**
	 * Returns 0 when the intent carries no UsbDevice extra, so such events leave the count
	 * unchanged.
	 */
	private int getMassStorageCount(Intent intent) {
		// Extract USB device from intent
		BaseBundle extras = intent.getExtras();
		if (extras != null && extras.containsKey(UsbManager.EXTRA_DEVICE)) {
			Object device = extras.get(UsbManager.EXTRA_DEVICE);
			if (device instanceof UsbDevice) {
				// Extract number of USB mass storage interfaces from USB device
				return countMassStorageInterfaces((UsbDevice) device);
			}
		}
		return 0;
	}
	
	
	/**
	 * Keeps only volumes whose path starts with /mnt/media_rw/ and whose state is mounted or
	 * mounted_ro. It returns null rather than an empty set when none qualify or the volume list is
	 * null, and the poller treats null as nothing mounted.
	 */
	private static HashSet queryMountedVolumes(Context context) {
		HashSet paths = null;
		List volumes = StorageVolumeReceiver.loadVolumes(context);
		if (volumes != null) {
			paths = new HashSet();
			for (Iterator volumesIterator = volumes.iterator(); volumesIterator.hasNext();) {
				StorageVolumeReceiver.Volume volume = (StorageVolumeReceiver.Volume) volumesIterator.next();
				String path = volume.getPath3();
				if (path != null && path.startsWith("/mnt/media_rw/")) {
					String state = volume.getState(context);
					if (state.equals("mounted_ro") || state.equals("mounted")) {
						paths.add(path);
					}
				}
			}
			if (paths.size() == 0) {
				paths = null;
			}
		}
		return paths;
	}
	
	
	/**
	 * Counting devices that are already attached lets storage plugged in before construction start
	 * the poller. The initial snapshot of mountedPaths means volumes already mounted are not
	 * announced again on the first poll.
	 */
	public UsbStorageReceiver(Context context) {
		this.context = context;
		// Register receiver for USB device attached/detached events
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		context.registerReceiver(this, intentFilter);
		
		// Determine currently mounted USB storage volumes
		mountedPaths = queryMountedVolumes(context);
		
		// Extract number of USB mass storage interfaces from currently attached USB devices
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// Any failure while enumerating devices is swallowed, leaving the count at whatever was
		// added before it.
		try {
			if (usbManager != null) {
				Collection<UsbDevice> devices = usbManager.getDeviceList().values();
				for (Iterator devicesIterator = devices.iterator(); devicesIterator.hasNext();) {
					UsbDevice device = (UsbDevice) devicesIterator.next();
					// Increase number of currently attached USB mass storage interfaces
	            	acquireDevices(countMassStorageInterfaces(device));
				}
			}
		} catch (Throwable t) {
			// Ignore
		}
	}


	/**
	 * Counts every class 8 interface across all configurations, so one device with two such
	 * interfaces, or one repeated in two configurations, adds 2.
	 */
	private int countMassStorageInterfaces(UsbDevice device) {
		int massDeviceCount = 0;
		for (int configurationIndex = 0; configurationIndex < device.getConfigurationCount(); configurationIndex++) {
			UsbConfiguration configuration = device.getConfiguration(configurationIndex);
			for (int interfaceIndex = 0; interfaceIndex < configuration.getInterfaceCount(); interfaceIndex++) {
				final int USB_INTERFACE_CLASS_MASS_STORAGE = 8;
				if (configuration.getInterface(interfaceIndex).getInterfaceClass() == USB_INTERFACE_CLASS_MASS_STORAGE) {
					massDeviceCount++;
				}
			}
		}
		return massDeviceCount;
	}
	
	
	private void sendMountBroadcast(String path) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, DocumentFileUtils.toUri(new File(path)));
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	
	/**
	 * Subtracts the detached device's interfaces; from a count of 2, detaching one interface
	 * leaves 1 and the poller keeps running. On reaching zero or below, the count resets to 0 and
	 * the running poller is asked to stop without waiting for it.
	 */
	private void releaseDevices(int count) {
    	if ((activeCount -= count) <= 0) {
    		activeCount = 0;
    		
    		if (pollerThread != null) {
    			pollerThread.stopRequested = true;
    			pollerThread = null;
    		}
    	}
	}
	 
	
	private MountPoller pollerThread = null;
	/**
	 * Most recently started poller, kept so the next one can join it before polling.
	 */
	private MountPoller lastPoller = null;
	
	
	/**
	 * Only the step up from zero starts a poller: attaching two devices with one interface each
	 * starts one poller and leaves the count at 2. A count of 0 does nothing.
	 */
	private void acquireDevices(int massDeviceCount) {
		if (massDeviceCount > 0) {
			boolean firstDevicesAttached = (activeCount == 0);
			activeCount += massDeviceCount;
			
			if (firstDevicesAttached) {
				pollerThread = new MountPoller();
				pollerThread.previousPoller = lastPoller;
				lastPoller = pollerThread;
				pollerThread.start();
			}
		}
	}
	
	
	@Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
        case UsbManager.ACTION_USB_DEVICE_ATTACHED: {
        	// Increase number of currently attached USB mass storage interfaces
        	acquireDevices(getMassStorageCount(intent));
        	break;
        }
        case UsbManager.ACTION_USB_DEVICE_DETACHED: {
        	// Decrease number of currently attached USB mass storage interfaces
        	releaseDevices(getMassStorageCount(intent));
        	break; 
        }
        }
	}

	
	class MountPoller extends Thread {
		public volatile boolean stopRequested = false;
		Thread previousPoller = null;
		
		@Override
		public void run() {
			// Waiting for the previous poller keeps its final eject broadcasts ahead of this
			// poller's mount broadcasts and stops two threads from replacing mountedPaths at once.
			// An interrupt while waiting skips polling and goes straight to the final eject.
			if (previousPoller != null) {
				try {
					previousPoller.join();
				} catch (InterruptedException e) {
					stopRequested = true;
				}
				previousPoller = null;
			}
			while (!stopRequested) {
				// Old paths missing from the new set are ejected and new paths missing from the
				// old set are mounted; null on either side stands for an empty set.
				HashSet oldPaths = mountedPaths;
				mountedPaths = UsbStorageReceiver.getMountedVolumes(context);
				if (oldPaths != null) {
					if (mountedPaths != null) {
						for (Iterator iterator = oldPaths.iterator(); iterator.hasNext();) {
							String path = (String) iterator.next();
							if (!mountedPaths.contains(path)) {
								sendEjectBroadcast(path);
							}
						}
						for (Iterator iterator = mountedPaths.iterator(); iterator.hasNext();) {
							String path = (String) iterator.next();
							if (!oldPaths.contains(path)) {
								sendMountBroadcast(path);
							}
						}
					} else {
						for (Iterator iterator = oldPaths.iterator(); iterator.hasNext();) {
							String path = (String) iterator.next();
							sendEjectBroadcast(path);
						}
					}
				} else if (mountedPaths != null) {
					for (Iterator iterator = mountedPaths.iterator(); iterator.hasNext();) {
						String path = (String) iterator.next();
						sendMountBroadcast(path);
					}
				}
				
				try {
					// An interrupt during the pause ends polling just as a stop request does.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					break;
				}
			}
			
			// After the loop ends, each path still recorded gets an eject broadcast and the set is
			// cleared.
			if (mountedPaths != null) {
				for (Iterator iterator = mountedPaths.iterator(); iterator.hasNext();) {
					String path = (String) iterator.next();
					sendEjectBroadcast(path);
				}
				mountedPaths = null;
			}
		}
	}


	private void sendEjectBroadcast(String path) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, DocumentFileUtils.toUri(new File(path))));
	}


	/**
	 * Package-level access to the same query the constructor uses.
	 */
	static HashSet getMountedVolumes(Context context) {
		return queryMountedVolumes(context);
	}
}
