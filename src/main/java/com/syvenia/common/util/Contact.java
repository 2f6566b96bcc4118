package com.syvenia.common.util;

/**
 * A person found by the search screen.
 */
public class Contact {
}
