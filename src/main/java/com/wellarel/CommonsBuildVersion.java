/*
 * Holds the build identifier of the Commons code and hands it back unchanged from a static getter.
 */
package com.wellarel;

/**
 * The build version of this project.
 */
public class CommonsBuildVersion {


    private static String myVersion="f35c418637a1";

    /**
     * Return the build version.
     *
     * @return the build version.
     */
    public static String getVersion(){

        return myVersion;
    }
}
