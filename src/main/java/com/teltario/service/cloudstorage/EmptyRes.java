package com.teltario.service.cloudstorage;

/**
 * The empty resource definition
 *
 */

public final class EmptyRes {
}
