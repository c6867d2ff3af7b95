/*
 * Keeps a FIFO of command lengths and their running sum, so a sender can check the fill level
 * against two thresholds: a higher one for offering and a lower one for polling.
 */
package com.rendadex.voidmicrobt.GCode;

import java.util.LinkedList;
import java.util.Queue;

public class GCodeSendBufferPool {
    public int bufferSize = 0;
    public Queue<Integer> mBufferPool = new LinkedList<Integer>();
    private int mMaximumCapacity;
    private int mCapacityThresholdOffer;
    private int mCapacityThresholdPoll;

    public GCodeSendBufferPool(int maximumCapacity) {
        mMaximumCapacity = maximumCapacity;
        // With capacity 2000 the offer threshold is 1200 and the poll threshold is 500. The two
        // checks therefore leave a band between them where neither fires.
        mCapacityThresholdOffer = mMaximumCapacity - 800;
        mCapacityThresholdPoll = mMaximumCapacity - 1500;
    }

    public void offerCommand(int command) {
        bufferSize += command;
        mBufferPool.offer(command);
    }

    public void pollCommand() {
        // Requires a nonempty queue: poll returns null there, and unboxing it to int throws
        // NullPointerException.
        int bufferLen = mBufferPool.poll();
        bufferSize -= bufferLen;
    }

    void clear() {
        bufferSize = 0;
        mBufferPool.clear();
    }

    public boolean isThresholdOfferExceeded() {
        return bufferSize > mCapacityThresholdOffer;
    }

    public boolean isThresholdPollExceeded() {
        return bufferSize < mCapacityThresholdPoll;
    }
}
