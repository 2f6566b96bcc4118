package com.syvenia.requestManager;

/**
 * A request waiting in RequestSingle's queue.
 */
public class RequestTask {
}
