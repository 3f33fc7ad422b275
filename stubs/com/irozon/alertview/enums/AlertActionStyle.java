// Stand-in for the AlertView library (com.irozon.alertview): how an action button is coloured.
package com.irozon.alertview.enums;

public enum AlertActionStyle { DEFAULT, NEGATIVE, POSITIVE }
