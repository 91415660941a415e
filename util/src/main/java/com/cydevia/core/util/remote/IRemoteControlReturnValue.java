package com.cydevia.core.util.remote;

/**
 * Return value of a remote control command.
 *
 */
public interface IRemoteControlReturnValue {

    /**
     * Return whether the remote control command finished successfully or not.
     *
     * @return false == success, true == error
     */
    boolean isError();

    /**
     * Return message returned from the remote control command. Null if none.
     *
     * @return return message
     */
    String getMessage();

}
