package com.dratavia.ideallife;

/** Stub class for generating app-specific permissions. */
public final class Manifest {
  /**
   * Permission names declared for this package, kept as constants so code can refer to them by
   * field.
   */
  public static final class permission {
    /**
     * Permission necessary to receive JPush messages.
     * You should define is as:&lt;permission android:name="com.dratavia.devtool.permission.JPUSH_MESSAGE" android:protectionLevel="signature" /&gt;
     */
    public static final String JPUSH_MESSAGE = "com.dratavia.devtool.permission.JPUSH_MESSAGE";
  }
}
