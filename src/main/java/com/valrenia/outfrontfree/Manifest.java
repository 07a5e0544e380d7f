package com.valrenia.outfrontfree;

/**
 * Permission names declared in the application manifest.
 */
public final class Manifest {

    /**
     * Each constant must match a permission name declared in the manifest, package prefix
     * included.
     */
    public static final class permission {

        public static final String C2D_MESSAGE = "com.valrenia.outfrontfree.permission.C2D_MESSAGE";

    }

}
