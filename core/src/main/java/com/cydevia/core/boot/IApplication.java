/*
 * Applications run with an argument and return an exit code (0 exit, 1 restart, 33 error), sharing
 * one install logger.
 */
package com.cydevia.core.boot;

import com.cydevia.core.util.logging.Logger;

public interface IApplication {

    static final Logger INSTALL_LOGGER = Logger.getLogger("install-log");

    public static final int CODE_EXIT = 0;
    public static final int CODE_ERROR = 33;
    public static final int CODE_RESTART = 1;

    public int run(Object appArg) throws Exception;

}
