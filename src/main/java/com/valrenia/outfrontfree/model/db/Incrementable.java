/*
 * Single-method interface for types that offer a no-argument increment() with no result.
 */
package com.valrenia.outfrontfree.model.db;

public interface Incrementable {
    public void increment();
}
