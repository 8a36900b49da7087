/*
 * Holds the build identifier of the FastScout code and hands it back unchanged from a static
 * getter.
 */
package com.wellarel;

/**
 * The build version of this project.
 */
public class FastScoutBuildVersion {


    private static String myVersion="b0f4a7bc6a7b";

    /**
     * Return the build version.
     *
     * @return the build version.
     */
    public static String getVersion(){

        return myVersion;
    }
}
