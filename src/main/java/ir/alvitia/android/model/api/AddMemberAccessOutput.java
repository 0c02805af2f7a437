/*
 * Reply holding an OK or Error status and an error_message string.
 */
package ir.alvitia.android.model.api;

public class AddMemberAccessOutput {
    public Status status;
    public String error_message;
    public enum Status {OK,Error}
}
