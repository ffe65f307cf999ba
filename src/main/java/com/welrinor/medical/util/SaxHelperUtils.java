/*
 * Collects error records from an XML document during a SAX parse. Each requestFault element yields
 * one ErrResponse, whose code and message come from the text of its errorCode and errorMsg
 * elements. startDocument creates the list, the element callbacks track the current tag and
 * record, and getErrors returns the list after parsing.
 */
package com.welrinor.medical.util;

import android.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxHelperUtils extends DefaultHandler {

    private ArrayList<ErrResponse> errors;

    private ErrResponse error;

    /**
     * Name of the element whose text is arriving; cleared at every end tag, so whitespace between
     * elements is ignored.
     */
    private String tagName = null;

    @Override
    public void startDocument() throws SAXException {
        errors = new ArrayList<ErrResponse>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // One record per fault: errorCode and errorMsg fill the record their fault started.
        if (error == null) error = new ErrResponse();
        // The local name is empty when the parser is not namespace-aware, so qName is used
        // instead.
        tagName = localName.isEmpty() ? qName : localName;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (tagName != null) {
            String data = new String(ch, start, length);
            if (tagName.equals("errorCode")) {
                // The parser may deliver one text node in several chunks; each chunk replaces the
                // value stored before it.
                error.setCode(data);
            } else if (tagName.equals("errorMsg")) {
                error.setMassage(data);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if ((localName.isEmpty() ? qName : localName).equals("requestFault")) {
            // Clearing the record makes the next start tag begin a new one.
            errors.add(error);
            error = null;
        }
        tagName = null;
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        Log.i("SAX", "读取到文档尾,xml解析结束");


    }

    /**
     * Null until startDocument has run.
     */
    public ArrayList<ErrResponse> getErrors() {
        return errors;
    }
}
