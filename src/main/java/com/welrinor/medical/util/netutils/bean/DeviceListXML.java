/*
 * Wraps a nested DeviceXML mapping for a devList element, which carries a device id, name, type
 * id, ownership, presence info and last-modified text. All values stay as strings with no parsing
 * or checks, and a missing element leaves its field null.
 */
package com.welrinor.medical.util.netutils.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

public class DeviceListXML {

	/**
	 * The class is inner rather than static, so each instance needs an enclosing DeviceListXML;
	 * strict=false lets unknown child elements of devList be skipped instead of failing the read.
	 */
	@Root(name = "devList", strict = false)
	public class DeviceXML {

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
}
