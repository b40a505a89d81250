/*
 * Describes one settings change made on a peripheral, as a CHANGE_ code plus an optional string
 * value, and is what PeripheralAccessListener receives in its change callbacks. Callers build
 * instances through the createEvent factories, while the public Parcel constructor serves the
 * CREATOR. The event moves between components as a Parcelable that carries the code and then the
 * value.
 */
package com.sysanex.sdk.peripheral;

import android.os.Parcel;
import android.os.Parcelable;

public class PeripheralChangeEvent  implements Parcelable {
	
	private final String LOG_TAG = PeripheralChangeEvent.class.getSimpleName();
	/**
	 * Codes run from 0x00 to 0x06, but toString names only 0x01 to 0x06.
	 */
	public static final int CHANGE_UNKNWON = 0x00;
	public static final int CHANGE_TX_POWER = 0x01;
	public static final int CHANGE_PROXIMITY_UUID = 0x02;
	public static final int CHANGE_MAJOR = 0x03;
	public static final int CHANGE_MINOR = 0x04;
	public static final int CHANGE_ADVERTISEMENT_INTERVAL = 0x05;
	public static final int CHANGE_PASSWORD = 0x06;
	
	private int event;
	/**
	 * Null when the event was created without a value, for example by createEvent(CHANGE_MAJOR).
	 */
	private String value;

	/**
	 * Private, so callers outside the class must go through createEvent.
	 */
	private PeripheralChangeEvent(int event) {
		this.event = event;
	}
	
	private PeripheralChangeEvent(int event, String value) {
		this.event = event;
		this.value = value;
	}
	
	public PeripheralChangeEvent(Parcel in) {
		readFromParcel(in);
	}
	
	public int getEvent() {
		return event;
	}
	
	public void setEvent(int event) {
		this.event = event;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
    @Override
    public String toString() {
        final StringBuilder strBuilder = new StringBuilder();
        
        String eventString = "";
        
        switch(event) {
	        case PeripheralChangeEvent.CHANGE_TX_POWER:
	        	eventString = "CHANGE_TX_POWER";
	        	break;
	        case PeripheralChangeEvent.CHANGE_PROXIMITY_UUID:
	        	eventString = "CHANGE_PROXIMITY_UUID";
	        	break;
	        case PeripheralChangeEvent.CHANGE_MAJOR:
	        	eventString = "CHANGE_MAJOR";
	        	break;
	        case PeripheralChangeEvent.CHANGE_MINOR:
	        	eventString = "CHANGE_MINOR";
	        	break;
	        case PeripheralChangeEvent.CHANGE_ADVERTISEMENT_INTERVAL:
	        	eventString = "CHANGE_ADVERTISEMENT_INTERVAL";
	        	break;
	        case PeripheralChangeEvent.CHANGE_PASSWORD:
	        	eventString = "CHANGE_PASSWORD";
	        	break;
	        // CHANGE_UNKNWON and any unlisted code make toString return null instead of a string;
	        // string concatenation then shows "null".
	        default :
	        	return null;
        }
        
        // A missing value prints as "null", for example "CHANGE_MAJOR, value : null".
        strBuilder.append(eventString + ", value : " + value);
        
        return strBuilder.toString();
    }
	
	public static PeripheralChangeEvent createEvent(int event) {
		return new PeripheralChangeEvent(event);
	}
	
	public static PeripheralChangeEvent createEvent(int event, String value) {
		return new PeripheralChangeEvent(event, value);
	}
    
    /**
     * Same order as writeToParcel: event code first, then value.
     */
    protected void readFromParcel(Parcel in) {
      event = in.readInt();
      value = in.readString();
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
      dest.writeInt(event);
      dest.writeString(value);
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
        return new PeripheralChangeEvent(source);
      }

      /*
       * (non-Javadoc)
       * @see android.os.Parcelable.Creator#newArray(int)
       */
      @Override
      public Object[] newArray(int size) {
        return new PeripheralChangeEvent[size];
      }
    };
}
