/*
 * Maps a devList element with the same six optional string fields as the nested device mapping,
 * plus a list of attributes. Fields missing from the XML stay null, and nothing is parsed or
 * validated.
 */
package com.welrinor.medical.util.netutils.bean;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * strict=false makes unmapped child elements of devList be skipped rather than raising an error
 * during the read.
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

			/**
			 * Unlike the other fields, this list has no Simple annotation, so the annotated XML
			 * mapping does not fill it and it is set only through setAttributeList.
			 */
			public 	List<AttributeXML> attributeList;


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

	public List<AttributeXML> getAttributeList() {
		return attributeList;
	}

	public void setAttributeList(List<AttributeXML> attributeList) {
		this.attributeList = attributeList;
	}
}
