/*
 * Empty class that declares no fields, methods or constructors.
 */
package com.ralretec.app.android;

public class DataBindingInfo {
}
