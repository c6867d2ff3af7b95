/*
 * Filling draws solid content; Edge draws only outlines or strokes.
 */
package com.rendadex.voidmicrobt.Item;

public enum VMItemScanningType {
    Filling,
    Edge
}
