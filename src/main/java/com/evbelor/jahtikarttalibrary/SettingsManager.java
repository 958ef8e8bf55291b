/*
 * Abstract and empty: it declares no members and cannot be instantiated.
 */
package com.evbelor.jahtikarttalibrary;

public abstract class SettingsManager {
}
