package com.welrinor.medical.util.netutils;

/**
 * JSON body of api/address/addOrUpdateAddress. DataServce names only the type and no caller
 * builds one, so it has no fields yet.
 */
public class Address {
}
