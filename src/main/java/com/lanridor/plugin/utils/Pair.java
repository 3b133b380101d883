/*
 * Bundles two values of possibly different types into one record, equal when both components are
 * equal.
 */
package com.lanridor.plugin.utils;

/**
 * No checks are made, so either component may be null.
 */
public record Pair<F, S> (F first, S second) {}
