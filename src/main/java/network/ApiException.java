package network;

import ir.alvitia.android.model.MessangerOutput;

/**
 * A server answer whose status is not OK.
 */
public class ApiException extends Exception {

    public ApiException(MessangerOutput.EnumStatus status, MessangerOutput.EnumStatusDet statusDet) {
        super(status + " " + statusDet);
    }
}
