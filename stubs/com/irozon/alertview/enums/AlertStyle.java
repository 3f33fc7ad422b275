// Stand-in for the AlertView library (com.irozon.alertview): the presentation styles.
package com.irozon.alertview.enums;

public enum AlertStyle { IOS, DIALOG, BOTTOM_SHEET }
