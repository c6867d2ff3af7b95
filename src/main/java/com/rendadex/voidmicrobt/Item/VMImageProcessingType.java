/*
 * Image processing modes. Only Threshold switches VMImageItem to path bounds.
 */
package com.rendadex.voidmicrobt.Item;

public enum VMImageProcessingType {
    Threshold,
    Halftone,
    Grey,
    Negative
}
