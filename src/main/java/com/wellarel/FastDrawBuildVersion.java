/*
 * Holds the build identifier of the FastDraw code and hands it back unchanged from a static
 * getter.
 */
package com.wellarel;

/**
 * The build version of this project.
 */
public class FastDrawBuildVersion {


    private static String myVersion="d1cc40a661b9";

    /**
     * Return the build version.
     *
     * @return the build version.
     */
    public static String getVersion(){

        return myVersion;
    }
}
