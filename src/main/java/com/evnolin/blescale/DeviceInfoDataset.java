/*
 * Serializable holder for six device-information text values: manufacturer name, model number,
 * serial number, and hardware, firmware and software revisions. Each value starts as an empty
 * string and has a plain getter and setter, and clearDeviceInfo returns all six to empty.
 */
package com.evnolin.blescale;

import java.io.Serializable;

public class DeviceInfoDataset implements Serializable
{
	/**
	 * Changing this value makes previously serialized instances fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -3603346712220833848L;
	
	private String manufacturerNameValue = "";
	private String modelNumValue = "";
	private String serialNumValue = "";
	private String hardwareRevValue = "";
	private String firmwareRevValue = "";
	private String softwareRevValue = "";

	public String getManufacturerNameValue()
	{
		return manufacturerNameValue;
	}
	public void setManufacturerNameValue(String string)
	{
		manufacturerNameValue = string;
	}
	public String getModelNumValue()
	{
		return modelNumValue;
	}
	public void setModelNumValue(String string)
	{
		this.modelNumValue = string;
	}
	public String getSerialNumValue()
	{
		return serialNumValue;
	}
	public void setSerialNumValue(String string)
	{
		this.serialNumValue = string;
	}
	public String getHardwareRevValue() {
		return hardwareRevValue;
	}
	public void setHardwareRevValue(String string)
	{
		this.hardwareRevValue = string;
	}
	public String getFirmwareRevValue()
	{
		return firmwareRevValue;
	}
	public void setFirmwareRevValue(String string)
	{
		this.firmwareRevValue = string;
	}
	public String getSoftwareRevValue()
	{
		return softwareRevValue;
	}
	public void setSoftwareRevValue(String string)
	{
		this.softwareRevValue = string;
	}
	
	/**
	 * Resets the fields to empty strings rather than null, matching their initial values, so after
	 * a clear the getters return non-null.
	 */
	public void clearDeviceInfo()
	{
		manufacturerNameValue = "";
		modelNumValue = "";
		serialNumValue = "";
		hardwareRevValue = "";
		firmwareRevValue = "";
		softwareRevValue = "";
	}
}
