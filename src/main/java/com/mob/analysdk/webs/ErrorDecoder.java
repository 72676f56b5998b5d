package com.mob.analysdk.webs;

import com.mob.tools.utils.Hashon;

/**
 * Reads the code from a server's error text and tells a servlet what to do with it.
 */
public class ErrorDecoder {
    /**
     * One shared decoder. setListener replaces its servlet for every caller, so it must be set
     * right before handle.
     */
    private static final ErrorDecoder instance = new ErrorDecoder();
    private ServiceResultServlet servlet;

    public static ErrorDecoder getInstance() {
        return instance;
    }

    /** The "code" of the server's JSON error body, or "" when it has none. */
    public static String parseCode(String errorText) {
        Object code = new Hashon().fromJson(errorText).get("code");
        return code == null ? "" : String.valueOf(code);
    }

    public ErrorDecoder setListener(ServiceResultServlet servlet) {
        this.servlet = servlet;
        return this;
    }

    /** 4109001 and 4109004 are refused for good, a code that starts with 5 is a server fault. */
    public void handle(String code) {
        if ("4109001".equals(code) || "4109004".equals(code)) {
            servlet.callNormal();
        } else if (code.startsWith("5")) {
            servlet.callCircle();
        } else {
            servlet.onceReturn();
        }
    }
}
