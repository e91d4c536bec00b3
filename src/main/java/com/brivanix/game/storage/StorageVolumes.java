/*
 * Lists storage volumes through StorageManager methods found by reflection. The constructor looks
 * each method up once. A missing class or method leaves its field null, and invoke then returns
 * null, so that value falls back to its default. getStorageVolumes builds StorageVolume records
 * from getVolumeList, then markUsbVolumes refines each record's usb flag from the disks of
 * getVolumes' VolumeInfo entries, matched by path prefix.
 */
package com.brivanix.game.storage;

import android.content.Context;
import android.os.storage.StorageManager;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StorageVolumes {

	StorageManager storageManager;
	Method volumeListMethod;
	Method volumesMethod;
	Method uuidMethod;
	Method pathMethod;
	Method primaryMethod;
	Method descriptionMethod;
	Method removableMethod;
	Method volumeInfoPathMethod;
	Method diskMethod;
	/**
	 * Kept for the getDescription call, which takes a Context argument.
	 */
	Context context;

	public StorageVolumes(Context context) {
		storageManager = (StorageManager) context
				.getSystemService(Context.STORAGE_SERVICE);

		Class storageVolumeClazz = null;
		Class volumeInfoClazz = null;
		try {
			storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
		} catch (ClassNotFoundException e) {}

		// findMethod returns null for a null class, so an absent StorageVolume class leaves all
		// its method fields null without throwing.
		volumeListMethod = findMethod(StorageManager.class, "getVolumeList");
		uuidMethod = findMethod(storageVolumeClazz, "getUuid");
		pathMethod = findMethod(storageVolumeClazz, "getPath");
		primaryMethod = findMethod(storageVolumeClazz, "isPrimary");
		descriptionMethod = findMethod(storageVolumeClazz, "getDescription", Context.class);
		removableMethod = findMethod(storageVolumeClazz, "isRemovable");

		try {
			volumeInfoClazz = Class.forName("android.os.storage.VolumeInfo");
		} catch (ClassNotFoundException e) {}
		volumesMethod = findMethod(StorageManager.class, "getVolumes");
		diskMethod = findMethod(volumeInfoClazz, "getDisk");
		volumeInfoPathMethod = findMethod(volumeInfoClazz, "getPath");

		this.context = context;
	}

	/**
	 * getMethod finds public methods only, inherited ones included; a missing method is reported
	 * as null rather than thrown.
	 */
	private static Method findMethod(Class clz, String name, Class... parameterTypes) {
		if (clz == null) {
			return null;
		}
		try {
			return clz.getMethod(name, parameterTypes);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * This substring guess is the starting value of each volume's usb flag, before disk
	 * information may override it.
	 */
	public static boolean isUsbPath(String path) {
		String l = path.toLowerCase();
		return (l.contains("usb") || l.contains("otg") || l.contains("udisk"));
	}

	/**
	 * A non-null result that is not a String becomes its toString text. A null result, including
	 * one from a missing method or a thrown call, gives defaultValue.
	 */
	private static String invokeString(Method m, Object target, String defaultValue, Object... args) {
		Object r = invoke(m, target, args);
		if (r instanceof String) {
			return (String) r;
		} else if (r != null) {
			return r.toString();
		} else {
			return defaultValue;
		}
	}
	/**
	 * Null or non-Boolean results, including failed calls, count as false.
	 */
	private static boolean invokeBoolean(Method m, Object target) {
		Object r = invoke(m, target);
		if (r instanceof Boolean) {
			return (Boolean) r;
		} else {
			return false;
		}
	}

	/**
	 * Every exception from the call is swallowed, so reflection failures look the same as a null
	 * return.
	 */
	private static Object invoke(Method method, Object target, Object... args) {
		if (method == null) {
			return null;
		}
		Object r = null;
		try {
			r = method.invoke(target, args);
		} catch (Exception e) {
		}
		return r;
	}


	/**
	 * Volumes without a path are skipped. usb starts from the path-name test and can be
	 * overwritten by markUsbVolumes. On a reflection error, the volumes collected so far are still
	 * marked and returned.
	 */
	public List<StorageVolume> getStorageVolumes() {
		List<StorageVolume> volumes = new ArrayList<>();
		try {
			Object array = volumeListMethod == null ? null : volumeListMethod.invoke(storageManager);
			if (array == null) {
				// No list method or a null array leaves the list empty. markUsbVolumes then
				// matches nothing and returns it unchanged.
				return markUsbVolumes(volumes);
			}
			int length = Array.getLength(array);
			for (int i = 0; i < length; i++) {
				Object storageVolume = Array.get(array, i);
				StorageVolume sv = new StorageVolume();
				sv.path = invokeString(pathMethod, storageVolume, null);
				if (sv.path == null) {
					continue;
				}
				sv.uuid = invokeString(uuidMethod, storageVolume, null);
				sv.primary = invokeBoolean(primaryMethod, storageVolume);
				sv.description = invokeString(descriptionMethod, storageVolume, null, context);
				sv.removable = invokeBoolean(removableMethod, storageVolume);
				// Initial guess from the path text; markUsbVolumes may replace it.
				sv.usb = isUsbPath(sv.path);
				volumes.add(sv);
			}
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return markUsbVolumes(volumes);
	}

	/**
	 * For each VolumeInfo whose path prefixes a collected volume and that has a disk, usb
	 * becomes the disk's isUsb result. Any exception stops marking and keeps what was set.
	 */
	private List<StorageVolume> markUsbVolumes(List<StorageVolume> volumes) {
		if (volumesMethod == null) {
			return volumes;
		}
		try {
			List list = (List) volumesMethod.invoke(storageManager);
			if (list == null) {
				return volumes;
			}
			// Looked up once, from the first matched disk's class with getDeclaredMethod, and
			// reused for later disks. If the lookup fails, the exception ends marking for all
			// remaining entries.
			Method isUsbMethod = null;
			for (Object info : list) {
				String path = invokeString(volumeInfoPathMethod, info, null);
				StorageVolume volume = findVolumeByPath(volumes, path);
				if (volume == null) {
					continue;
				}
				Object disk = invoke(diskMethod, info);
				if (disk == null) {
					continue;
				}
				if (isUsbMethod == null) {
					isUsbMethod = disk.getClass().getDeclaredMethod("isUsb");
				}
				volume.usb = invokeBoolean(isUsbMethod, disk);

			}
		} catch (Exception e) {
		}
		return volumes;
	}

	/**
	 * Returns the first collected volume whose path starts with the given path. For example, an
	 * info path of "/storage/ABCD" matches a volume at "/storage/ABCD", and so would any longer
	 * volume path beginning with it.
	 */
	private StorageVolume findVolumeByPath(List<StorageVolume> volumes, String path) {
		if (path == null || volumes == null || volumes.size() < 1) {
			return null;
		}
		for (StorageVolume volume : volumes) {
			if (volume.path.startsWith(path)) {
				return volume;
			}
		}
		return null;
	}

}
