package com.dratavia.ideallife.launch;

/**
 * Posted when the launch screen has finished.
 */
public class LaunchFinishEvent {
}
