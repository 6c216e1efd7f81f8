package com.teltario.service.asuscloud;

public interface ServiceConstants {
    public static final String KEY_CMD = null;
}
