package com.mob.analysdk.webs;

/**
 * What to do with a server error, as ErrorDecoder tells it: normal when the server refused for
 * good, circle to try again, once to leave it.
 */
public interface ServiceResultServlet {
    /**
     * handle calls exactly one of these three for each code.
     */
    void callNormal();

    void callCircle();

    void onceReturn();
}
