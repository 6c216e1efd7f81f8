/*
 * Declares an empty class with no fields or methods.
 */
package com.teltario.service.cloudstorage.dataprovider;

public class EmptyPlaceholder
{
}
