/*
 * Empty class that declares no fields, constructors or methods of its own.
 */
package com.valrenia.outfrontfree.model.google_fit_manager;

public class GoogleFitManager {
}
