/*
 * Alignment options for text: left, right or center.
 */
package com.rendadex.voidmicrobt.Item;

public enum VMTextAlignment {
    AlignLeft,
    AlignRight,
    AlignCenter
}
