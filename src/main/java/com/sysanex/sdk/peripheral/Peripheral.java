/*
 * Holds one scanned beacon: the advertisement fields passed to a constructor, plus connection
 * results that setters add later, namely the device Characteristics, the model number and the
 * authentication state. Observers registered through java.util.Observable hear of changes only
 * when a caller invokes updateObservers after changing fields. The object and its nested
 * Characteristics move between Android components as Parcelables, so each writeToParcel and its
 * readFromParcel must list fields in the same order. isSysanexBeacon classifies a peripheral by
 * its advertised name alone.
 */
package com.sysanex.sdk.peripheral;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.sysanex.sdk.Proximity;
import com.sysanex.sdk.utils.BluetoothInfoHelper;
import com.sysanex.sdk.utils.DeviceInfoHelper;
import com.sysanex.sdk.utils.Log;
import com.sysanex.sdk.utils.TxPowerConverter;
import com.sysanex.sdk.utils.Utils;

import java.util.Observable;

public class Peripheral extends Observable implements Parcelable {

	private static final String LOG_TAG = Peripheral.class.getSimpleName();
	
	/**
	 * Values for needAuthentication; AUTH_UNKNOWN is what both scan constructors store until
	 * setNeedAuthentication records an answer.
	 */
	public static final int AUTH_NEED_AUTHENTICATION = 0;
	public static final int AUTH_DONT_NEED_AUTHENTICATION = 1;
	public static final int AUTH_UNKNOWN = 2;
		
	private String proximityUuid;
	private String bdName;
	private String bdAddress;
	private int major;
	private int minor;
	/**
	 * Calibrated power passed to the constructors as txPower; it is kept as given and not
	 * converted.
	 */
	private int measuredPower;
	private int rssi;
	private Proximity proximity;
	private byte[] scanRecord;
	/**
	 * Timestamp supplied by the caller; it has no setter, so only a constructor or a parcel sets
	 * it.
	 */
	private long broadcastTime;
	private double distance;
	
	private Characteristics characteristics;
	/**
	 * Read from the device information service on connect; null until then.
	 */
	private String modelNumber;
	
	/**
	 * Leading bytes of an iBeacon advertisement scan record.
	 */
	private final byte[] iBeaconPrefix = new byte[] {
			(byte) 0x02, // Length of 1st Data Type
			(byte) 0x01, // <For iBeacon> Data Type value for "Flags"
			(byte) 0x06, // LE General Discoverable, BR/EDR Not Supported
			(byte) 0x1A, // Length of 2nd Data Type
			(byte) 0xFF, // <For iBeacon> Manufacturer Specific Data type value
			(byte) 0x4C, // Apple Company Identifier LSB
			(byte) 0x00, // (Little Endian) 
			(byte) 0x02, // iBeacon adv type 
			(byte) 0x15  // iBeacon adv data length 
	}; 
	
	/**
	 * Starts from AUTHENTICATION_UNKNOWN (0), which equals AUTH_NEED_AUTHENTICATION, but every
	 * non-parcel constructor overwrites it with AUTH_UNKNOWN (2), and a parcel carries it.
	 */
	private int needAuthentication = AUTHENTICATION_UNKNOWN;	
	private boolean isIBeacon = false;	

	@SuppressWarnings("deprecation")
	private BluetoothDevice btDevice;
	
	private static final int AUTHENTICATION_UNKNOWN = 0;
	
	/**
	 * Derives isIBeacon from the scan record, so scanRecord must already be assigned when
	 * checkIBeacon runs at the end; a null scan record yields false.
	 */
	public Peripheral(BluetoothDevice device, 
			String uuid, String name, String address, 
			int major, int minor, int txPower, 
			int rssi, Proximity proximity, byte[] scanRecord, 
			long broadcasttime, double distance) {
		
		this.btDevice = device;
		// The UUID goes through Utils.normalizeProximityUUID here, whereas setProximityUUID stores
		// its argument unchanged.
		this.proximityUuid = Utils.normalizeProximityUUID(uuid); 
		
		this.bdName = name;
		this.bdAddress = address;
		this.major = major;
		this.minor = minor;		
		this.measuredPower = txPower;
		this.rssi = rssi;
		this.proximity = proximity;
		this.scanRecord = scanRecord;
		this.broadcastTime = broadcasttime;
		this.distance = distance;
		
		needAuthentication = AUTH_UNKNOWN;
		
		this.isIBeacon = checkIBeacon();
	}
	
	/**
	 * Same as the constructor above, except that the caller's isIBeacon flag is stored as is
	 * instead of being derived from the scan record.
	 */
	public Peripheral(BluetoothDevice device, 
			String uuid, String name, String address, 
			int major, int minor, int txPower, 
			int rssi, Proximity proximity, byte[] scanRecord, 
			long broadcasttime, double distance, boolean isIBeacon) {
		
		this.btDevice = device;
		this.proximityUuid = Utils.normalizeProximityUUID(uuid); 
		
		this.bdName = name;
		this.bdAddress = address;
		this.major = major;
		this.minor = minor;		
		this.measuredPower = txPower;
		this.rssi = rssi;
		this.proximity = proximity;
		this.scanRecord = scanRecord;
		this.broadcastTime = broadcasttime;
		this.distance = distance;
		
		needAuthentication = AUTH_UNKNOWN;
		
		this.isIBeacon = isIBeacon;
	}

	/**
	 * Restores every parcelled field; iBeaconPrefix still gets its value, because field
	 * initializers run before this constructor body.
	 */
	public Peripheral(Parcel in) {
		readFromParcel(in);
	}
	
    @Override
    public String toString() {
        final StringBuilder strBuilder = new StringBuilder();
        
        strBuilder.append("BD name : " + bdName);
        strBuilder.append(", BD address : " + bdAddress);
        strBuilder.append(", uuid : " + proximityUuid);
        strBuilder.append(", major : " + major);
        strBuilder.append(", minor : " + minor);
        strBuilder.append(", proximity : " + proximity);        
        strBuilder.append(", rssi : " + rssi + "dBm");
        strBuilder.append(", distance : " + distance + "m");
        strBuilder.append(", timestamp : " + broadcastTime);
        strBuilder.append(", scanRecord : " + scanRecord);
        
        return strBuilder.toString();
    }
	
	/**
	 * Callers are expected to pass one of the AUTH_ constants, but any int is stored and parcelled
	 * unchanged.
	 */
	public void setNeedAuthentication(int needAuthentication) {
		this.needAuthentication = needAuthentication;
	}
	
	public int needAuthentication() {
		return this.needAuthentication;
	}
	
	public String getProximityUUID() {
		return proximityUuid;
	}

	public void setProximityUUID(String proximityUuid) {
		this.proximityUuid = proximityUuid;
	}

	public String getBDName() {
		return bdName;
	}

	public void setBdName(String name) {
		this.bdName = name;
	}

	public String getBDAddress() {
		return bdAddress;
	}

	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public int getMeasuredPower() {
	    return measuredPower;
	}

	public void setMeasuredPower(int measuredPower) {
	    this.measuredPower = measuredPower;
	}
	
	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public Proximity getProximity() {
		return proximity;
	}

	public void setProximity(Proximity proximity) {
		this.proximity = proximity;
	}
	
	public byte[] getScanRecord() {
		return scanRecord;
	}
	
	public void setScanRecord(byte[] scanRecord) {
		this.scanRecord = scanRecord;
	}
	
	public long getBroadcastTime() {
		return broadcastTime;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}
	
	public Characteristics getCharacteristics() {
		return characteristics;
	}
	
	public void setCharacteristics(Characteristics characteristics) {
		this.characteristics = characteristics;
	}
	
	public String getModelNumber() {
		return modelNumber;
	}
	
	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}
	
	public boolean isIBeacon() {
		return isIBeacon;
	}
	
	@Deprecated
	public BluetoothDevice getBluetoothDevice() {
		return btDevice;
	}
	
	/**
	 * setChanged must come first, because Observable delivers nothing while its changed flag is
	 * clear; notifyObservers then clears the flag, so each call notifies every observer once with
	 * a null argument.
	 */
	public void updateObservers() {
		setChanged();
		notifyObservers();
	}
	
	/**
	 * Checks whether the scan record starts with the iBeacon prefix.
	 */
	private boolean checkIBeacon() {
		
		// Without a scan record there is nothing to match, so the peripheral counts as not an
		// iBeacon.
		if (this.scanRecord == null) {
			return false;
		}
		
		boolean matched = true;
		
		final int len = iBeaconPrefix.length;
		// Compares only the first iBeaconPrefix.length (9) bytes; the first mismatch ends the
		// loop, and bytes after the prefix are never examined.
		for (int i = 0; i < len; i++) {
			if (this.scanRecord[i] != iBeaconPrefix[i]) {
				matched = false;
				break;
			}
		}
		
		return matched;
	}
	
	private static boolean isValidName(String name) {
		Log.d(LOG_TAG, "isValidName() : name : " + name);
		
		// The comparison ignores case, so "PEBBLE" and "Peb" pass while "pebble2" does not; a null
		// name gives false, because equalsIgnoreCase(null) returns false.
		if ("pebBLE".equalsIgnoreCase(name) 
				|| "peb".equalsIgnoreCase(name)) {
			// compare : case insensitive 
			Log.d(LOG_TAG, "SysaNex pebBLE or peb OK");
			return true;
		}
		
		return false;
	}
	
	/**
	 * Only the advertised name decides; UUID, major, minor and the scan record play no part.
	 */
	public static boolean isSysanexBeacon(Peripheral peripheral) {
		Log.d(LOG_TAG, "isSysanexBeacon() : peripheral : " + peripheral);
		
		if (isValidName(peripheral.getBDName())) {
			Log.d(LOG_TAG, "SysaNex pebBLE OK");
			return true;
		}
		
		return false;
	}
	
	  /**
	   * Reads fields in exactly the order writeToParcel writes them; shifting one read misaligns
	   * every later one.
	   */
	  protected void readFromParcel(Parcel in) {
	    proximityUuid = in.readString();
	    bdName = in.readString();
	    bdAddress = in.readString();
	    major = in.readInt();
	    minor = in.readInt();
	    measuredPower = in.readInt();
	    rssi = in.readInt();
	    // Codes 0, 1 and 2 map back to Immediate, Near and Far; any other code, such as the -1
	    // written for other Proximity values, matches no case and leaves proximity unset.
	    switch(in.readInt()) {
	      case 0 :
	        proximity = Proximity.Immediate;
	        break;
	      case 1 :
	        proximity = Proximity.Near;
	        break;
	      case 2 :
	        proximity = Proximity.Far;
	        break;
	    }
	    
	    // BluetoothDevice and Characteristics are nested parcelables, each read with its own class
	    // loader; a null written by writeParcelable reads back as null.
	    btDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
	    scanRecord = in.createByteArray();
	    broadcastTime = in.readLong();
	    distance = in.readDouble();
	    characteristics = in.readParcelable(Characteristics.class.getClassLoader());
	    // Booleans travel as ints, 1 for true and 0 for false.
	    isIBeacon = in.readInt() == 1;    
	    needAuthentication = in.readInt();
	    modelNumber = in.readString();
	  }

	  /*
	   * (non-Javadoc)
	   * @see android.os.Parcelable#describeContents()
	   */
	  @Override
	  public int describeContents() {
	    return 0;
	  }

	  /*
	   * (non-Javadoc)
	   * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	   */
	  @Override
	  public void writeToParcel(Parcel dest, int flags) {
	    dest.writeString(proximityUuid);
	    dest.writeString(bdName);
	    dest.writeString(bdAddress);
	    dest.writeInt(major);
	    dest.writeInt(minor);
	    dest.writeInt(measuredPower);
	    dest.writeInt(rssi);
	    // Proximity is written as the explicit code 0, 1 or 2 rather than an ordinal, so
	    // reordering the enum leaves the parcel format unchanged; any other constant is written as
	    // -1.
	    switch(proximity) {
	      case Immediate :
	        dest.writeInt(0);
	        break;
	      case Near :
	        dest.writeInt(1);
	        break;
	      case Far :
	        dest.writeInt(2);
	        break;
	      default : 
	        dest.writeInt(-1);
	        break;
	    }
	    
	    // The caller's flags are passed on to each nested parcelable.
	    dest.writeParcelable(btDevice, flags);
	    dest.writeByteArray(scanRecord);
	    dest.writeLong(broadcastTime);
	    dest.writeDouble(distance);
	    dest.writeParcelable(characteristics, flags);
	    dest.writeInt(isIBeacon ? 1 : 0);
	    dest.writeInt(needAuthentication);
	    dest.writeString(modelNumber);
	  }
	  
	  /*
	   * (non-Javadoc)
	   * @see android.os.Parcelable.Creator
	   */
	  @SuppressWarnings("rawtypes")
	  public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

	    /*
	     * (non-Javadoc)
	     * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
	     */
	    @Override
	    public Object createFromParcel(Parcel source) {
	      // Android calls this when unparcelling; it builds the object through the Parcel
	      // constructor.
	      return new Peripheral(source);
	    }

	    /*
	     * (non-Javadoc)
	     * @see android.os.Parcelable.Creator#newArray(int)
	     */
	    @Override
	    public Object[] newArray(int size) {
	      return new Peripheral[size];
	    }
	  };
	  
	/**
	 * Device settings read over a connection; txPower is stored as a protocol index, not dBm,
	 * except for a Nordic-based model, whose value is dBm.
	 */
	public static class Characteristics implements Parcelable {
	    
		private final String LOG_TAG = Characteristics.class.getSimpleName();
		
		/**
		 * Stored as the protocol index, or as dBm on a Nordic-based model; getTxPower and
		 * setTxPower convert at the boundary.
		 */
		private Integer txPower;
		private Integer batteryPercent;

		/**
		 * Filled from BluetoothInfoHelper.getAdvertisingIntervalInHz by the helper constructor.
		 */
		private Float advertisementIntervalTime;
		private String firmwareVersion;
		private String hardwareVersion;
		/**
		 * Set once, from the model number at construction or from the parcel; it decides whether
		 * getTxPower converts the stored value.
		 */
		private boolean isNordicBased;

		/**
		 * Takes a snapshot of the values both helpers hold at this moment; later changes in the
		 * helpers are not seen here.
		 */
		public Characteristics(BluetoothInfoHelper btInfoHelper, DeviceInfoHelper deviceInfoHelper) {
			Log.d(LOG_TAG, "constructor() is called...");
			this.txPower = btInfoHelper.getTxPower();
			this.batteryPercent = btInfoHelper.getBatteryPercent();
			this.advertisementIntervalTime = btInfoHelper.getAdvertisingIntervalInHz();
			this.firmwareVersion = deviceInfoHelper.getFirmwareVersion();
			this.hardwareVersion = deviceInfoHelper.getHardwareVersion(); 
			// The helper's model number only feeds this flag and is not stored in Characteristics.
			this.isNordicBased = DeviceInfoHelper.isNordicModel(deviceInfoHelper.getModelNumber());
		}

		public Characteristics(Parcel in) {
			readFromParcel(in);
		}
		
		public Integer getBatteryPercent() {
			return this.batteryPercent;
		}
		
		public Integer getTxPower() {
			// Converts the stored index to a power value on every read; a Nordic-based model's
			// value is dBm already.
			return isNordicBased ? txPower : TxPowerConverter.convertIndexToTxPower(txPower);
		}
		
		/**
		 * Takes a power value and stores its index via TxPowerConverter, the reverse of the
		 * conversion in getTxPower; use setTxPowerIndex when the index is already known.
		 */
		public void setTxPower(int txPower) {
			this.txPower = TxPowerConverter.convertTxPowerToIndex(txPower); // protocol
		}
		
		/**
		 * Stores the value without conversion.
		 */
		public void setTxPowerIndex(int txPowerIndex) {
			this.txPower = txPowerIndex;
		}
		
		public Float getAdvertisementIntervalTime() {
			return advertisementIntervalTime;
		}
		
		public void setAdvertisementIntervalTime(float advTime) {
			advertisementIntervalTime = advTime;
		}
		
		public String getSoftwareVersion() {
			return firmwareVersion;
		}
		
		public String getHardwareVersion() {
			return hardwareVersion;
		}
		
	    protected void readFromParcel(Parcel in) {
	      // Order is battery, tx index, interval, firmware, hardware, Nordic-based, matching
	      // writeToParcel.
	      batteryPercent = in.readInt();
	      txPower = in.readInt();
	      advertisementIntervalTime = in.readFloat();
	      firmwareVersion = in.readString();
	      hardwareVersion = in.readString();
	      isNordicBased = in.readInt() == 1;
	    }
	    
	    /*
	     * (non-Javadoc)
	     * @see android.os.Parcelable#describeContents()
	     */
	    @Override
	    public int describeContents() {
	      return 0;
	    }

	    /*
	     * (non-Javadoc)
	     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	     */
	    @Override
	    public void writeToParcel(Parcel dest, int flags) {
	      dest.writeInt(batteryPercent);
	      dest.writeInt(txPower);
	      dest.writeFloat(advertisementIntervalTime);
	      dest.writeString(firmwareVersion);
	      dest.writeString(hardwareVersion);
	      dest.writeInt(isNordicBased ? 1 : 0);
	    }

	    /*
	     * (non-Javadoc)
	     * @see android.os.Parcelable.Creator
	     */
	    @SuppressWarnings("rawtypes")
	    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

	      /*
	       * (non-Javadoc)
	       * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
	       */
	      @Override
	      public Object createFromParcel(Parcel source) {
	        return new Characteristics(source);
	      }

	      /*
	       * (non-Javadoc)
	       * @see android.os.Parcelable.Creator#newArray(int)
	       */
	      @Override
	      public Object[] newArray(int size) {
	        return new Characteristics[size];
	      }
	    };
	}
}
