package com.rendadex.voidmicrobt.Auxiliary;

/**
 * Chooses which link outgoing data goes over; only these two exist.
 */
public enum DataSendingMethod {
    BT, // Send the data via Bluetooth
    WIFI // Send the data via WIFI
}
