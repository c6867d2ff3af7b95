package com.rendadex.voidmicrobt.Auxiliary;

/**
 * Image transform choices: two flips and two quarter-turn rotations.
 */
public enum MirrorType {
    Horizontal, // Horizontal mirror
    Vertical, // Vertical mirror
    TurnRight, // Turn right
    TurnLeft // Turn left
}
