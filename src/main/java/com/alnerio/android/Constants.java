package com.alnerio.android;

/**
 * App-wide switches, server settings and the recording option lists. Index 0 of every option list
 * is the "none chosen" entry; the three position lists share it.
 */
public class Constants {
    public static final boolean DEBUG = false;
    public static final boolean PRODUCTION = false;

    /**
     * Root of the app's server, ending in "/". It points at the stand-in server on this machine
     * (stubs/StandInServer); tests set the port of their own instance.
     */
    public static String baseURL = "http://127.0.0.1:8080/vendor/";
    /**
     * S3 service endpoint. An IP address makes the AWS SDK use path-style requests.
     */
    public static String AWSBaseURL = "http://127.0.0.1:8080/";
    /**
     * The S3 bucket that holds the recordings.
     */
    public static final String AWSBucket = "alnerio-recordings";

    public static final String[] HEART_POSITIONS = {"No position", "Aortic", "Pulmonic", "Tricuspid", "Mitral"};
    public static final String[] LUNG_POSITIONS = {"No position", "Upper right", "Upper left", "Middle right",
            "Middle left", "Lower right", "Lower left", "Base right", "Base left"};
    public static final String[] OTHER_POSITIONS = {"No position", "Abdomen", "Carotid"};
    public static final String[] POSTURE_OPTIONS = {"No posture", "Sitting", "Supine", "Standing", "Left lateral"};
}
