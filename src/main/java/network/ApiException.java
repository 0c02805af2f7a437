package network;

import ir.alvitia.android.model.MessengerOutput;

/**
 * A server answer whose status is not OK.
 */
public class ApiException extends Exception {

    public ApiException(MessengerOutput.EnumStatus status, MessengerOutput.EnumStatusDet statusDet) {
        // The message is the two values joined by one space; either may print as null.
        super(status + " " + statusDet);
    }
}
