/*
 * Maps one gateway entry, a devList element, with optional string fields for id, name, type,
 * ownership, presence and last-modified, plus the devices beneath it. GetWayListXML collects these
 * entries and each one holds DeviceXML children, so the element name devList appears at two levels
 * of nesting.
 */
package com.welrinor.medical.util.netutils.bean;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "devList", strict = false)
public class GetWayXML {

	@Element(required = false)
	private String devId;

	@Element(required = false)
	private String devName;

	@Element(required = false)
	private String typeId;

	@Element(required = false)
	private String ownership;

	@Element(required = false)
	private String presenceInfo;

	@Element(required = false)
	private String lastModified;

	/**
	 * Inline with entry devList: each devList element nested directly in this one becomes a
	 * DeviceXML, and when there are none the list stays null, so callers must check it before
	 * iterating.
	 */
	@ElementList(entry = "devList", required = false, inline = true)
	public List<DeviceXML> devList;

	public List<DeviceXML> getDeviceList() {
		return devList;
	}

	public void setDeviceList(List<DeviceXML> devList) {
		this.devList = devList;
	}

	public String getDevId() {
		return devId;
	}

	public void setDevId(String devId) {
		this.devId = devId;
	}

	public String getDevName() {
		return devName;
	}

	public void setDevName(String devName) {
		this.devName = devName;
	}

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public String getOwnership() {
		return ownership;
	}

	public void setOwnership(String ownership) {
		this.ownership = ownership;
	}

	public String getPresenceInfo() {
		return presenceInfo;
	}

	public void setPresenceInfo(String presenceInfo) {
		this.presenceInfo = presenceInfo;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

}
