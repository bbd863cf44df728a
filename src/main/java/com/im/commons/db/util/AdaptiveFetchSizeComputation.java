/*
 * Wraps a ResultSet and, while iterating, re-tunes its fetch size once per chunk of rows. A chunk
 * is as many rows as the current fetch size. next() times each chunk and maybeTweakFetchSize picks
 * a new size between 500 and 150000. Chunks taking over one second shrink by 20%. Otherwise the
 * size grows by a factor that falls as the size rises. A rise of more than 10% in time per record
 * flips the code between growing and shrinking.
 */
package com.im.commons.db.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class AdaptiveFetchSizeComputation extends FetchSizeComputation {
    private static final Logger LOG = Logger.getLogger(AdaptiveFetchSizeComputation.class.getName());

    private static final int MINIMUM_FETCH_SIZE = 500;
    private static final int MAXIMUM_FETCH_SIZE = 150000;
    private static final long NS_IN_MS = (long) Math.pow(10, 6);

    private static final long CHUNK_FETCH_TIME_UPPER_BOUND_NS = 1000L * NS_IN_MS;

    private final ResultSet resultSet;
    private int nOfFetchedInChunk;
    private long chunkStartTimeNs = -1;
    private boolean grow = true;

    private long lastTimePerRecordNs = Long.MAX_VALUE;
    private double growFactor;

    public AdaptiveFetchSizeComputation(final ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    @Override
    public boolean next() throws SQLException {
        // The timer starts on the first row of each chunk.
        if (nOfFetchedInChunk == 0) {
            chunkStartTimeNs = System.nanoTime();
        }

        boolean next = resultSet.next();

        // The count is compared with the current fetch size, and the counter resets after each
        // tuning step. A reported fetch size of 0 never matches, so no tuning happens then.
        if (++nOfFetchedInChunk == resultSet.getFetchSize()) {
            final long chunkFetchTimeNs = System.nanoTime() - chunkStartTimeNs;
            maybeTweakFetchSize(resultSet, chunkFetchTimeNs);

            // next chunk
            nOfFetchedInChunk = 0;
        }

        return next;
    }

    private void maybeTweakFetchSize(final ResultSet resultSet, final long chunkFetchTimeNs) throws SQLException {
        final int prevFetchSize = resultSet.getFetchSize();
        int newFetchSize;
        final long timePerRecordNs = chunkFetchTimeNs / prevFetchSize;
        LOG.log(Level.FINEST, "Time per record(ns): {0} / {1} = {2}", new Object[]{chunkFetchTimeNs, prevFetchSize, timePerRecordNs});

        if ((chunkFetchTimeNs > CHUNK_FETCH_TIME_UPPER_BOUND_NS) && (prevFetchSize > MINIMUM_FETCH_SIZE)) {
            // too long, shorten:
            newFetchSize = (int) Math.max(MINIMUM_FETCH_SIZE, prevFetchSize * 0.8);
        } else {
            // lastTimePerRecordNs starts at Long.MAX_VALUE, so the first chunk never flips the
            // direction.
            if (timePerRecordNs > lastTimePerRecordNs) {
                // check if timePerRecord() increased too much:
                if ((((double) (timePerRecordNs - lastTimePerRecordNs)) / lastTimePerRecordNs) > 0.1) {
                    // toggle shorten/lengthen
                    grow = !grow;
                    LOG.finest("Changing grow direction");
                }
            }

            if (grow) {
                // lengthen
                growFactor = 1 + (3 / (1 + Math.pow(Math.log10(prevFetchSize), 2)));
                // Example: a size of 500 gives log10 = 2.699, so the factor is 1 + 3/8.284 = 1.362
                // and the new size is (int)(681.06 + 1) = 682. At 10000 the factor drops to 1.176,
                // giving 11765.
                newFetchSize = (int) Math.min(MAXIMUM_FETCH_SIZE, (prevFetchSize * growFactor) + 1);
            } else {
                // shorten:
                newFetchSize = (int) Math.max(MINIMUM_FETCH_SIZE, prevFetchSize * 0.8);
            }
        }

        lastTimePerRecordNs = timePerRecordNs;

        if (newFetchSize != prevFetchSize) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, "Changing fetch size from {0} to {1}\n", new Object[]{prevFetchSize, newFetchSize});
            }

            resultSet.setFetchSize(newFetchSize);
        }
    }
}
