/*
 * Top-level list of gateways: each devList element directly inside the root becomes one GetWayXML,
 * and if none are present the list stays null.
 */
package com.welrinor.medical.util.netutils.bean;

import java.util.List;

import org.simpleframework.xml.ElementList;

public class GetWayListXML {

	@ElementList(entry = "devList", required = false, inline = true)
	public List<GetWayXML> getWay;

	public List<GetWayXML> getDeviceList() {
		return getWay;
	}

	public void setDeviceList(List<GetWayXML> getWay) {
		this.getWay = getWay;
	}

}
