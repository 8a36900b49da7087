package com.wellarel.commons.util;

/**
 * The background-task handle a FastDraw user interface hands out. No caller uses any member.
 */
public class Backgrounder {
}
