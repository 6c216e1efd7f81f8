/*
 * Plain holder of a level, a label, a text and a numeric code.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

public class PairInfo {

    public int level;
    public String label;
    public String text;
    public int code;

}
