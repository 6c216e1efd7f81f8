/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.teltario.filemanager.adapter;

class Placeholder
{

}
