/*
 * Item kinds; image and path items pass Image and Path to their base.
 */
package com.rendadex.voidmicrobt.Item;

public enum VMItemType {
    Text,
    Image,
    Path
}
