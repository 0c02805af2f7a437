/*
 * Reply holding an error_message and a status typed as AddMemberAccessOutput.Status, either OK or
 * Error.
 */
package ir.alvitia.android.model.api;

public class RemoveMemberAccessOutput {
    public AddMemberAccessOutput.Status status;
    public String error_message;
    public enum Status {OK,Error};
}
