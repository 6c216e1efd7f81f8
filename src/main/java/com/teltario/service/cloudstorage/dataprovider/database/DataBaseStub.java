/*
 * Declares an empty public class with no members.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

public class DataBaseStub {

}
