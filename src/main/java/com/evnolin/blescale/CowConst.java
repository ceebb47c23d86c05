/*
 * Shared constants for a Bluetooth LE client: Handler message codes, Bundle extra keys, and the
 * UUIDs of the GATT services, characteristics and descriptor it uses. Static helpers format bytes
 * as hex text and decode 16-bit SFLOAT values, and they keep no state. The hex helpers catch
 * exceptions, log them with Log.wtf, and return the text built so far, or an empty string.
 */
package com.evnolin.blescale;

import android.util.Log;

import java.util.UUID;

public class CowConst
{
	private static final String TAG = CowConst.class.getSimpleName();
	
	// Message codes for the callback handler
	public static final int MSG_DEVICE_CONNECT = 21;
	public static final int MSG_DEVICE_DISCONNECT = 22;
	public static final int MSG_DEVICE_SERVICE_BP_READY = 23;
	public static final int MSG_DEVICE_SERVICE_BP_NONE = 24;
	public static final int MSG_GAP_RSSI = 25;
	public static final int MSG_GATT_DEVICE_FOUND = 26;

	public static final int MSG_DEVICEINFO_MANUFACTURER = 50;
	public static final int MSG_DEVICEINFO_MODELNUM = 51;
	public static final int MSG_DEVICEINFO_SERIALNUMR = 52;
	public static final int MSG_DEVICEINFO_HWREV = 53;
	public static final int MSG_DEVICEINFO_FWREV = 54;
	public static final int MSG_DEVICEINFO_SWREV = 55;
	public static final int MSG_BATTERY_LEVEL = 40;

	public static final int MSG_OEM_DATA = 41;
	public static final int MSG_OEM_COMMAND = 42;

	public static final String EXTRA_STRING = "STRING";
	public static final String EXTRA_VALUE = "VALUE";
	public static final String EXTRA_RSSI = "RSSI";
	public static final String EXTRA_STATUS = "STATUS";

	public static final String EXTRA_DEVICE_ADDRESS = "DEVICEADDRESS";


	/**
	 * A null array makes v.length throw inside the try, so the caller gets an empty string rather
	 * than an exception.
	 */
	public static String convertBytesToHexString(byte[] v)
	{
		String str = "";
		
		try
		{
			str = convertBytesToHexString(v, v.length);
		}
		catch(Exception e)
		{
			Log.wtf(TAG, "convertBytesToHexString(byte[]) Exception! " + e.getMessage());
		}
		return str;
	}

	/**
	 * Bytes are joined with single spaces and the trailing space is trimmed, so {0x01, (byte)
	 * 0xAB} gives "0x01 0xab". If length exceeds the array, the exception is logged and the bytes
	 * formatted before it are returned.
	 */
	public static String convertBytesToHexString(byte[] v, int length)
	{
		String str = "";
		try
		{
			for (int i = 0; i < length; i++)
			{
				str += (convertByteToHexString(v[i]) + " ");
			}
		}
		catch (Exception e)
		{
			Log.wtf(TAG, "convertBytesToHexString(byte[], int) Exception! " + e.getMessage());
		}
		return str.trim();
	}

	public static String convertByteToHexString(byte v)
	{
		// Formatter treats a negative Byte as unsigned for %x, so (byte) -1 gives "0xff" rather
		// than a sign-extended value.
		return String.format("0x%02x", v);
	}
	
	/**
	 * Decodes a 16-bit SFLOAT: the top 4 bits are a signed exponent, the low 12 bits are a signed
	 * mantissa, and the value is mantissa times 10 to the exponent. Input bits above the low 16
	 * are masked off. Example: 0xF07B gives exponent 0xF, which becomes -1, and mantissa 0x07B =
	 * 123, so the result is 12.3.
	 */
	public static double convertSFLOATToDouble(int value)
	{
		double output = 0.0;
		int mantissa;		// mantissa
		int exponent;		// exponent

		value = value & 0xffff;
		mantissa = value & 0x0fff;
		exponent = value >> 12;

		// Exponents 8 to 15 stand for -8 to -1; for example, 0xF maps to -(16 - 15) = -1.
		if (exponent >= 0x0008)
		{	
			// if exponent is grater that 0x7 (sign bit on), change to negative value. (2's complement)
			exponent = -((0x000f + 1) - exponent);
		}
		
		// Mantissas 0x07FE to 0x0802 are reserved codes and are decoded whatever the exponent is:
		// 0x07FE gives positive infinity, 0x07FF to 0x0801 give NaN, and 0x0802 gives negative
		// infinity.
		if(mantissa >= 0x07fe && mantissa <= 0x0802)
		{
			switch(mantissa - 0x07fe)
			{
				case 0:	// Positive Infinity (+INFINITY)
					output = Double.POSITIVE_INFINITY;
					break;
				case 1:
				case 2:
				case 3:
					// NaN (NOT-A-NUMBER) : Reserved for future use
					output = Double.NaN;
					break;
				case 4:
					output = Double.NEGATIVE_INFINITY;
					break;
				default:
					Log.wtf(TAG, "Panic!");
					break;
			}
		}
		else
		{		
			// Only mantissas of 0x0803 and above reach this branch as negative values; for
			// example, 0x0FFF becomes -(4096 - 4095) = -1.
			if(mantissa >= 0x0800)
			{	
				// if mantissa is grater than or equal to 0x0800, change to negative value. (2's complement)
				mantissa = -((0x0fff + 1) - mantissa);
			}
			// Computed in double arithmetic, so a result such as 123 times 10 to the -1 can carry
			// a small binary rounding error rather than being exactly 12.3.
			output = mantissa * Math.pow(10,exponent);
		}
		
		return output;
	}
	
	// BLE Services
	public static final UUID
		UUID_SERVICE_GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"),
		UUID_SERVICE_DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"),
		UUID_SERVICE_BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
		UUID_SERVICE_OEM_SERVICE = UUID.fromString("000090f0-0000-1000-8000-00805f9b34fb");
	
	// Blood pressure service
	public static final UUID
		UUID_SERVICE_BLOOD_PRESSURE_SERVICE = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");
	
	// BLE Characteristics
	public static final UUID
		// Generic Access Service characteristics
		UUID_CHAR_DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"),

		// Device Infomation Service characteristics
		UUID_CHAR_DEVICE_INFO_MANUFACTURER_NAME = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb"),
		UUID_CHAR_DEVICE_INFO_MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb"),
		UUID_CHAR_DEVICE_INFO_SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb"),
		UUID_CHAR_DEVICE_INFO_HARDWARE_REVISION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"),
		UUID_CHAR_DEVICE_INFO_FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"),
		UUID_CHAR_DEVICE_INFO_SOFTWARE_REVISION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"),
		UUID_CHAR_DEVICE_INFO_SYSTEM = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb"),
		
		// Battery Service characteristics
		UUID_CHAR_BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"),

		// OEM Service characteristics
		UUID_CHAR_OEM_COMMAND = UUID.fromString("00002af0-0000-1000-8000-00805f9b34fb"),
		UUID_CHAR_OEM_DATA = UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb");
	
	// Blood pressure service characteristics
	public static final UUID	
		UUID_CHAR_BLOOD_PRESSURE_FEATURE = UUID.fromString("00002a49-0000-1000-8000-00805f9b34fb"),
		UUID_CHAR_BLOOD_PRESSURE_MEASUREMENT = UUID.fromString("00002a35-0000-1000-8000-00805f9b34fb"),
		UUID_CHAR_BLOOD_PRESSURE_INT_CUFF = UUID.fromString("00002a36-0000-1000-8000-00805f9b34fb");
	
	// BLE Descriptors
	public static final UUID UUID_DESCRIPTOR_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
