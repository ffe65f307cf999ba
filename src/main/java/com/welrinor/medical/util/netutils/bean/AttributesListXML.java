/*
 * Holds one device's attribute set as read from XML by the Simple framework, with a device name,
 * type id and name, presence info, and a list of AttributeXML entries. Every field is optional, so
 * any element missing from the XML leaves its field null, and that includes the list.
 */
package com.welrinor.medical.util.netutils.bean;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class AttributesListXML {

	/**
	 * Each repeated attrList element sits directly in the parent, with no wrapping element, and
	 * becomes one AttributeXML in this list.
	 */
	@Element(required = false)
	@ElementList(entry = "attrList", required = false, inline = true)
	public List<AttributeXML> attributeList;

	@Element(required = false)
	private String devName;

	@Element(required = false)
	private String typeId;

	@Element(required = false)
	private String typeName;

	@Element(required = false)
	private String presenceInfo;

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getPresenceInfo() {
		return presenceInfo;
	}

	public void setPresenceInfo(String presenceInfo) {
		this.presenceInfo = presenceInfo;
	}

	public List<AttributeXML> getAttributeList() {
		return attributeList;
	}

	public void setAttributeList(List<AttributeXML> attributeList) {
		this.attributeList = attributeList;
	}

	public String getDevName() {
		return devName;
	}

	public void setDevName(String devName) {
		this.devName = devName;
	}

}
