// Stand-in for the AlertView library (com.irozon.alertview): the colour themes.
package com.irozon.alertview.enums;

public enum AlertTheme { DARK }
