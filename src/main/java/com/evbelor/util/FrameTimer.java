package com.evbelor.util;

/**
 * Shared state holder of the map screen. The screen only creates it; nothing reads it.
 */
public class FrameTimer {
}
